package com.mivevo.mifanmusic.Extend;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Puts an orange dot under each of the given days (the days that have courses).
 */
public class EventDecorator implements DayViewDecorator {

    private static final int DOT_COLOR = 0xFFFF8C1A;
    private final HashSet<CalendarDay> days = new HashSet<>();

    public EventDecorator(Collection<Date> dates) {
        for (Date date : dates) {
            days.add(CalendarDay.from(date));
        }
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(6, DOT_COLOR));
    }
}
