/*
 * Records the device's orientation as three angles, azimuth, pitch and roll, in degrees, stored on
 * the record as a comma-separated string. Both views show the stored angles as labelled text, and
 * the writable view adds a compass button that opens CompassDialog. That dialog listens to the
 * accelerometer and magnetometer and turns each new reading into angles. It shows them live with a
 * drawn north arrow, and on OK writes the latest angles to the record and to the field's text
 * view. Sensor listening and the portrait lock last only while the dialog is open.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

import java.util.Locale;

public class OrientationField extends AppField {
    
    public OrientationField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help,
            int type_id, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
        super(parent, id, appEnumId, name, help, type_id, reqlevel, autofill, null, subAppStructId, contactFieldId);
    }

    @Override
    public View createWritableView(final Activity activity, final Record record) {
        LinearLayout ll = 
            (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_orientation, null);
        setTitle(ll);
        final TextView textView = (TextView)ll.findViewById(R.id.textview);
        textView.setTypeface(MainActivity.font);
        
        // Null means nothing is stored yet, and it shows as empty text.
        String dbString = record.getString(this, null);
        textView.setText(dbStringToUserString(dbString));
        
        ImageButton compassButton = (ImageButton) ll.findViewById(R.id.compass_button);
        compassButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                new CompassDialog(record, textView, activity).show();
            }
            
        });
        return ll;
    }

    
    @Override
    public View createReadonlyView(final Activity activity, final Record r) {
        LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
        setTitle(ll);
        TextView textView = (TextView)ll.findViewById(R.id.text);
        textView.setTypeface(MainActivity.font);
        
        String dbString = r.getString(this, null);
        textView.setText(dbStringToUserString(dbString));
        return ll;
    }
    
    /**
     * Parses the first three comma-separated numbers. "12.5, -3, 40" gives "Azimuth:
     * 12.50°\nPitch: -3.00°\nRoll: 40.00°". Fewer than three parts or a bad number is caught and
     * logged, and yields empty text rather than an error.
     */
    private String dbStringToUserString(String dbString) {
        if(dbString == null) {
            return "";
        }
        else {
            try {
                float[] values = new float[3];
                String[] split = dbString.split(",");
                for(int i = 0; i < 3; i++) {
                    String number = split[i].trim();
                    values[i] = Float.parseFloat(number);
                }
                return valuesToUserString(values);
            }
            catch (Exception e) {
                Log.e("dbStringToUserString", e.getMessage(), e);
            }
            return "";
        }
    }
    
    /**
     * Two decimal places per angle, one angle per line, for display only; within this class the
     * result is never parsed back.
     */
    private String valuesToUserString(float[] values) {
        return String.format("Azimuth: %.2f°\nPitch: %.2f°\nRoll: %.2f°",
                values[0], values[1], values[2]);
    }
    
    /**
     * Locale.US fixes the decimal point as '.', which Float.parseFloat in dbStringToUserString
     * reads, and keeps ',' free as the separator. For example, 12.5 is stored as "12.500000".
     */
    private String valuesToDbString(float[] values) {
        return String.format(Locale.US, "%f,%f,%f",
                values[0], values[1], values[2]);
    }
    
    /**
     * Draws a north arrow. The canvas is turned back by the azimuth in degrees around the view's
     * centre, then moved to that centre, so the 50-pixel line drawn upward points north as the
     * sensors report it. Nothing is drawn until values has been set.
     */
    public static class CompassView extends View {
        
        float[] values;

        public CompassView(Context context) {
            super(context);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            if (values != null) {
                Paint paint = new Paint();
                paint.setTextSize(20);
                paint.setColor(Color.WHITE);
                canvas.rotate(-values[0], getWidth() / 2, getHeight() / 2);
                canvas.translate(getWidth() / 2, getHeight() / 2);
                paint.setStrokeWidth(3);
                // draw arrow
                canvas.drawLine(0, 0, 0, -50, paint);
                canvas.drawLine(0, -50, -5, -45, paint);
                canvas.drawLine(0, -50, 5, -45, paint);
                canvas.drawText("N", 5, -30, paint);
            }
        }
    };
    
    /**
     * Owns the sensor listening for one compass session. Listeners are registered in the
     * constructor and removed in the dismiss listener, so OK, Cancel and any other dismissal all
     * stop the updates. orientVals holds the latest angles in degrees, and that is what OK stores.
     */
    class CompassDialog extends Dialog implements SensorEventListener{
        float[] gravity = new float[3];
        float[] geomag = new float[3];
        float[] orientVals = new float[3];
        private final SensorManager mSensorManager;
        private final Sensor mAccelerometer;
        private final Sensor mMagnetic;
        private CompassView compassView;
        private TextView tv;
        
        public CompassDialog(final Record record, final TextView textView, final Activity activity) {
            super(activity);
            setTitle("Compass");
            
            mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_FASTEST);
            // The screen is held in portrait while measuring and given back to sensor-driven
            // rotation on dismiss.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mSensorManager.unregisterListener(CompassDialog.this);
                }
            });
            LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_orientation, null);
            Button okButton = (Button) ll.findViewById(R.id.okButton);
            Button cancelButton = (Button) ll.findViewById(R.id.cancelButton);
            
            okButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if(orientVals == null)
                        return;
                    String dbValue = valuesToDbString(orientVals);
                    record.setString(OrientationField.this, dbValue);
                    textView.setText(dbStringToUserString(dbValue));
                    
                    dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
            
            tv = (TextView) ll.findViewById(R.id.orientationTextView);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 150);
            lp.gravity = Gravity.CENTER;
            compassView = new CompassView(activity);
            // The compass is inserted as the second child of the dialog layout, full width and 150
            // high.
            ll.addView(compassView, 1, lp);
            setContentView(ll);
        }
        

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Each sensor's latest reading is kept as its own copy, because both are
                    // needed to compute a rotation.
                    gravity = event.values.clone();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomag = event.values.clone();
                    break;
            }

            if (gravity != null && geomag != null) {

                float R[] = new float[9];
                float I[] = new float[9];
                float outR[] = new float[9];
                // getRotationMatrix returns false when the readings cannot give a rotation. In
                // that case orientVals keeps its previous angles.
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomag);
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
                if (success) {
                    // getOrientation gives azimuth, pitch and roll in radians. They are converted
                    // in place to degrees for display, drawing and storage.
                    SensorManager.getOrientation(R, orientVals);
                    orientVals[0] = (float) Math.toDegrees(orientVals[0]);
                    orientVals[1] = (float) Math.toDegrees(orientVals[1]);
                    orientVals[2] = (float) Math.toDegrees(orientVals[2]);
                }
            }
            // The view gets a copy, so later in-place updates of orientVals do not change what it
            // draws until the next redraw request.
            compassView.values = orientVals.clone();
            compassView.invalidate();
            tv.setText(valuesToUserString(orientVals));
        }
    }
}
