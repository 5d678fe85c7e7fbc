package com.mivevo.mifanmusic.Extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.entity.CourseInfo;

import java.util.List;

/**
 * Shows courses in a list, one row of the given layout (R.layout.courseinfo) per course:
 * date, time span, one-to-one or one-to-many, student and teacher.
 */
public class CourseInfoAdapter extends ArrayAdapter<CourseInfo> {

    private int resourceId;

    public CourseInfoAdapter(Context context, int resource, List<CourseInfo> objects) {
        super(context, resource, objects);
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        }
        CourseInfo courseInfo = getItem(position);

        TextView txt_coursedate = (TextView) view.findViewById(R.id.txt_coursedate);
        TextView txt_coursetime = (TextView) view.findViewById(R.id.txt_coursetime);
        TextView txt_coursetype = (TextView) view.findViewById(R.id.txt_coursetype);
        TextView txt_studentname = (TextView) view.findViewById(R.id.txt_studentname);
        TextView txt_teachername = (TextView) view.findViewById(R.id.txt_teachername);

        // Dates and times come as "yyyy-MM-dd HH:mm:ss".
        txt_coursedate.setText(part(courseInfo.getClassDate(), 0, 10));
        txt_coursetime.setText(part(courseInfo.getClassTime(), 11, 16) + "-" + part(courseInfo.getClassEndTime(), 11, 16));
        // CourseType 1 is a one-to-many class, as in the home screens.
        txt_coursetype.setText(courseInfo.getCourseType() == 1 ? "一对多" : "一对一");
        txt_studentname.setText(courseInfo.getStudentName());
        txt_teachername.setText(courseInfo.getTeacherName());
        return view;
    }

    private String part(String text, int start, int end) {
        if (text == null) {
            return "";
        }
        if (text.length() < end) {
            return text;
        }
        return text.substring(start, end);
    }
}
