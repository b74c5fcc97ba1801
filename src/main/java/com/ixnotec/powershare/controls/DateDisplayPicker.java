/*
 * A text view that, once its click listener is installed, opens a date picker dialog seeded with
 * today's date and writes the chosen date back into its own text as month/day/year. The view
 * passes itself to the dialog as the date-set callback, so onDateSet runs when the user confirms a
 * date.
 */
package com.ixnotec.powershare.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener
{
    /**
     * Kept from construction because showDateDialog needs a context to build the dialog.
     */
    private Context context;

    // Constructor with no attributes
    public DateDisplayPicker(Context ctx)
    {
        super(ctx);
        context = ctx;
        setAttributes();
    }

    // Constructor with attributes
    public DateDisplayPicker(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        context = ctx;
        setAttributes();
    }

    // Constructor with style attributes
    public DateDisplayPicker(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);
        context = ctx;
        setAttributes();
    }

    private void setAttributes()
    {
        setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                showDateDialog();
            }
        });
    }

    private void showDateDialog()
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is the form the dialog expects, so it is passed
        // through unchanged.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // The month arrives zero-based, hence the +1: monthOfYear 2 and dayOfMonth 5 give "3/5/"
        // followed by the year, with no zero padding.
        setText(String.format("%s/%s/%s", monthOfYear + 1, dayOfMonth, year));
    }
}
