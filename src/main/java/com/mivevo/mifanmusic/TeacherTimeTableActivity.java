/*
 * Shows a month calendar and the teacher's courses for one day, with both fetched from the server
 * through OkHttpUtils. Two kinds of request share one callback class and are told apart by request
 * id: id 1 returns one day's course list, and id 3 returns per-day course counts for a date range.
 * onCreate binds views, then setCalendar configures the widget and requests today's list, then
 * initMonthData requests counts for the current month. Later, a date tap or a month swipe sends
 * the same requests again. Replies either replace the list adapter or add an EventDecorator that
 * marks days having courses.
 */
package com.mivevo.mifanmusic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.MonthData;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.CourseInfoAdapter;
import com.mivevo.mifanmusic.Extend.EventDecorator;
import com.mivevo.mifanmusic.Extend.HighlightWeekendsDecorator;
import com.mivevo.mifanmusic.Extend.SameDayDecorator;
import com.mivevo.mifanmusic.Util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class TeacherTimeTableActivity extends BaseActivity implements OnMonthChangedListener,OnDateSelectedListener,View.OnClickListener {
    MaterialCalendarView calendarView;
    Button btn_back;
    ListView list_view;

    @Override
    protected void findViewById() {
        calendarView = (MaterialCalendarView)findViewById(R.id.calendar);
        list_view = (ListView)findViewById(R.id.list_view);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
    }

    private void setCalendar(){
        Date currentDate = new Date();
        calendarView.setCurrentDate(currentDate);
        // Sunday is set as the first column and month paging as the mode; commit applies both
        // state edits together.
        calendarView.state().edit().setFirstDayOfWeek(Calendar.SUNDAY).setCalendarDisplayMode(CalendarMode.MONTHS).commit();

        // Seven labels in Sunday-to-Saturday order, matching the Sunday first day set above.
        calendarView.setWeekDayLabels(new String[]{"周日","周一","周二","周三","周四","周五","周六"});
        calendarView.setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                StringBuffer buffer = new StringBuffer();

                int year = day.getYear();
                // The widget's month is zero-based here, so 1 is added: a getMonth() of 2 gives
                // the year, then 年, then 3月 in the title.
                int month = day.getMonth()+1;

                buffer.append(year).append("年").append(month).append("月");

                return buffer;
            }
        });
        calendarView.addDecorator(new HighlightWeekendsDecorator());
        calendarView.addDecorator(new SameDayDecorator());
        // Date taps go to onDateSelected and month swipes to onMonthChanged, and both send new
        // server requests.
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        // Loads today's courses at once, so the list is filled before the user taps any date.
        String date = DateUtils.date2String(new Date(),"yyyy-MM-dd");
        this.showDateCourseList(date);
    }

    private void initMonthData(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        //当月第一天
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Moving to day 1 before adding a month keeps the range exact; from day 31, adding a month
        // would be clamped by Calendar instead of landing on the next month's first day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 0);

        String firstday = sdf.format(calendar.getTime());


        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());

        // Day 1 of this month plus one month: the same end date that onMonthChanged computes.
        endCalendar.set(Calendar.DAY_OF_MONTH, 1);
        endCalendar.add(Calendar.MONTH, 1);
        String lastday = sdf.format(endCalendar.getTime());
        this.setCalendarMonthCount(firstday,lastday);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_time_table);

        this.findViewById();
        this.setCalendar();
        this.initMonthData();
    }

    private void showDateCourseList(String date){
        // The date goes as the "date" query parameter in yyyy-MM-dd form, and id 1 makes the
        // shared callback pass the reply to showTodayCourseList.
        String url = Constants.BASE_URL + "Teacher/GetDateCourseList?";
        OkHttpUtils.get()//
                .url(url)
                .addParam("date",date)
                .id(1)
                .build()//
                .execute(new MyStringCallback());
    }
    @Override
    protected void initView() {

    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btn_back){
            finish();
        }
    }

    public class MyStringCallback extends StringCallback{
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // A failure of either request, list or counts, gives the same toast, and nothing on
            // screen is changed.
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, int id) {
            // The ids match those set in showDateCourseList (1) and setCalendarMonthCount (3);
            // replies with any other id are ignored.
            switch (id){
                case 1:
                    showTodayCourseList(response);
                    break;
                case 3:
                    setCalendarMonthCountBackground(response);
            }
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The widget's date is used as the start as it is, and the end is one month later, giving
        // the same kind of range that initMonthData builds.
        String firstday = sdf.format(date.getDate());
        //当月第一天


        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date.getDate());

        endCalendar.add(Calendar.MONTH, 1);
        String lastday = sdf.format(endCalendar.getTime());
        this.setCalendarMonthCount(firstday,lastday);
    }

    /**
     * 请求指定日期区间内的排课数量统计
     * @param firstday 开始日期
     * @param lastday 结束日期
     */
    private void setCalendarMonthCount(String firstday, String lastday) {
        // Dates go as startDate and endDate query parameters, and id 3 makes the callback pass the
        // reply to setCalendarMonthCountBackground.
        String url = Constants.BASE_URL + "Teacher/GetMonthCourseListCount?";
        OkHttpUtils.get()//
                .url(url)
                .addParam("startDate",firstday)
                .addParam("endDate",lastday)
                .id(3)
                .build()//
                .execute(new MyStringCallback());
    }

    /**
     * Turns the count reply into calendar marks: only days with a count above zero are kept, and
     * each is parsed from the first ten characters of its date text (the yyyy-MM-dd part). A date
     * text that fails to parse is skipped without notice, and malformed JSON leaves the calendar
     * unchanged.
     */
    private void setCalendarMonthCountBackground(String response) {
        Gson gson = new Gson();
        try{
            JsonResult<List<MonthData>> jsonResult=gson.fromJson(response, new TypeToken<JsonResult<List<MonthData>>>(){}.getType());
            if(jsonResult==null || jsonResult.getData()==null)
            {
                return;
            }
            List<MonthData> monthDatas = jsonResult.getData();
            if(monthDatas==null){
                return;
            }
            List<Date> dates = new ArrayList<>();
            for (int i=0;i<monthDatas.size();i++){
                MonthData monthData = monthDatas.get(i);
                if(monthData.getCount()>0){
                        String datestr = monthData.getDate().substring(0,10);

                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date =simpleDateFormat.parse(datestr);

                            dates.add(date);
                        }
                        catch (Exception ex)
                        {

                        }
                }
            }

            // Each count reply adds one more EventDecorator built from the dates collected in this
            // reply.
            EventDecorator eventDecorator =    new EventDecorator(dates);
            calendarView.addDecorator(eventDecorator);
        }
        catch (JsonSyntaxException ex){

        }
    }

    /**
     * A new adapter replaces the list's previous one, so the last chosen day's courses are swapped
     * out. Null data or malformed JSON leaves the old list showing.
     */
    private void showTodayCourseList(String json) {
        Gson gson = new Gson();
        try{
            JsonResult<List<CourseInfo>> jsonResult=gson.fromJson(json, new TypeToken<JsonResult<List<CourseInfo>>>(){}.getType());
            if(jsonResult==null || jsonResult.getData()==null)
            {
                return;
            }
            List<CourseInfo> courseInfos = jsonResult.getData();
            if(courseInfos==null){
                return;
            }
            CourseInfoAdapter adapter = new CourseInfoAdapter(this, R.layout.courseinfo,courseInfos);
            list_view.setAdapter(adapter);
        }
        catch (JsonSyntaxException ex){

        }
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // The selected flag is not checked, so any date event, deselection included, requests that
        // date's list.
        String datestr = DateUtils.date2String(date.getDate(),"yyyy-MM-dd");
        this.showDateCourseList(datestr);
    }
}
