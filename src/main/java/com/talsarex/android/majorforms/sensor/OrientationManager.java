package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationManager implements SensorEventListener
{
	 private SensorManager sensorManager;
	 private Sensor accelerometer;
	 private Sensor magnetic;
	 private OrientationListener orientationListener;
	 /**
	  * Both arrays start as zero vectors and are never null. getRotationMatrix therefore simply
	  * returns false until real readings of both sensors have arrived.
	  */
	 float[] gravity=new float[3];
	 float[] geomag=new float[3];
	 
	 public class Orientation 
	 {
		 public final float[] gravity;
		 public final float[] rotationMatrix;
		 public final float[] values = new float[3];
		 public Orientation(float[] gravity,float[] rotationMatrix)
		 {
			 // The clones give the listener a snapshot that later sensor events cannot alter.
			 this.gravity=gravity.clone();
			 this.rotationMatrix=rotationMatrix.clone();
			 // values receives azimuth, pitch and roll in radians, in that order.
			 SensorManager.getOrientation(rotationMatrix, values);
		 }
		 /* pitch angle in degrees */
		 public double getPitchDegrees()
		 {
			 return Math.toDegrees(values[1]);
		 }
		 /* roll angle in degrees */
		 public double getRollDegrees()
		 {
			 return Math.toDegrees(values[2]);
		 }
		 /* Assuming that the user is looking through the phone:
		  * return azimuth direction in 0..359 range.
		  * 0=North, 90=East, 180=South, 270=West */
		 public double getPhoneLookthroughAzimuthDegrees()
		 {
			 //                       X           Y  
			 double ret=Math.toDegrees(Math.atan2(rotationMatrix[2],rotationMatrix[5]));
			 // Add 180 
			 ret+=180.0;
			 // Use positive thing 
			 return ret % 360.0;
		 }
		 /* Assuming that the user is holding the phone with the right side top:
		  * return azimuth direction in degrees (-180..180).
		  * 0=North, 90=East, 180=South, -90=West */
		 public double getPhoneRightSideAzimuthDegrees()
		 {
			 //                       X           Y  
			 double ret=Math.toDegrees(Math.atan2(rotationMatrix[1],rotationMatrix[4]));
			 // atan2 already yields -180 to 180 degrees, so the remainder leaves the value
			 // unchanged.
			 return ret % 360.0;
		 }
		 
	 };
	 
	 public OrientationManager(Context context)
	 {
		 sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	 }
	  
	 /**
	  * updateFrequency is passed to SensorManager as the sampling rate for both sensors.
	  */
	 public void startListening(int updateFrequency) 
	 {
		 accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		 magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		 // register this class as a listener for the accelerometer and 
		 // magnetic field sensors
		 sensorManager.registerListener(this, accelerometer,updateFrequency);
		 sensorManager.registerListener(this, magnetic ,updateFrequency);
	 }
	 
	 public void stopListening() 
	 {
		 // A single call unregisters this listener from both sensors.
		 sensorManager.unregisterListener(this);
	 }
	 
	 public void onSensorChanged(SensorEvent event) 
	 {
		 switch (event.sensor.getType()) 
		 {
			case Sensor.TYPE_ACCELEROMETER:
				 // The event's values array is cloned because the framework may reuse it for later
				 // events.
				 gravity = event.values.clone();
				 break; 
			case Sensor.TYPE_MAGNETIC_FIELD:
				 geomag = event.values.clone();
				 break; 
		 }
		 if(gravity!=null && geomag!=null && orientationListener!=null)
		 {
			 float[] rotation=new float[9];
			 boolean success = 
				 SensorManager.getRotationMatrix(
						 rotation,
						 null,
						 gravity,
						 geomag);
			 
			 // The listener is not called while the rotation matrix cannot be computed.
			 if (success)
				 orientationListener.onOrientationChanged(new Orientation(gravity,rotation));
		 }
	 }
	 
	 public void setListener(OrientationListener orientationListener)
	 {
		 this.orientationListener=orientationListener;
	 }
	
	 public interface OrientationListener {
	 	public void onOrientationChanged(Orientation orientation);
	 }
	 
	 public void onAccuracyChanged(Sensor sensor, int accuracy) {
	 }
	 
	 // Calculate quadrant azimuth direction like N40E or S21W
	 // 0=North, 90=East, 180=South, 270=West
	 public static String azimuthToQuadrant(double azimuth)
	 {
		 if (azimuth<90)
			 return String.format("N%.0f\u00b0E",azimuth);
		 else if (azimuth<180)
			 return String.format("S%.0f\u00b0E",180-azimuth);
		 else if (azimuth<270)
			 return String.format("S%.0f\u00b0W",azimuth-180);
		 else
			 return String.format("N%.0f\u00b0W",360-azimuth);
	 }

}
