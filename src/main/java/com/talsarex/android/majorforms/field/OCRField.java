/*
 * Adds text recognition to a text field: the writable view is the inherited text view with a
 * Recognize button under it. The button sends the record's first image to the server through
 * recognize. That method runs as a ProgressAsyncTask that publishes progress and reports the
 * outcome to a RecognizeCallback. On success the recognized text is stored on the record and put
 * into the edit box; on failure an alert shows the error.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.CustomMultiPartEntity;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class OCRField extends TextField {

	public OCRField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, subAppStructId, contactFieldId);
	}
	
    @Override
    public View createWritableView(final Activity activity, final Record r) {
    	final View text = super.createWritableView(activity, r);
    	LinearLayout ll = new LinearLayout(activity);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.addView(text);
    	
        Button button = new Button(activity);
        button.setText(activity.getString(R.string.recognize));
        ll.addView(button);
        button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
		        // Images come from the first photo or media field of the record's structure,
		        // whichever field this one is.
		        AppField field = r.recordStruct.getFirstPhotoField();
		        List<MediaFieldData> values = r.getMediaFields(field);
		        if(values.size()==0){
					Util.showAlert(activity, activity.getString(R.string.please_create_an_image_first));
		        }else{
					// Only index 0 is sent; the toast just tells the user that later images are
					// ignored.
					if(values.size()>1){
						Toast.makeText(activity, activity.getString(R.string.only_the_first_image_will_be_recognized), Toast.LENGTH_SHORT).show();
					}
			        recognize(activity, r, values.get(0), new RecognizeCallback(){
						@Override
						public void recognized(String text, Exception e) {
							if(text!=null){
								r.setString(OCRField.this, text);
								// editText is the inherited edit box. Setting it as well keeps the
								// screen in step with the value just stored.
								editText.setText(text);
							}else{
								Util.showAlert(activity, e);
							}
						}
					});
		        }
			}
        });
    	
        
        return ll;
    }
    
	public static void recognize(Activity activity, final Record r, final MediaFieldData mediaFieldData, final RecognizeCallback callback){
		new ProgressAsyncTask<Void, Long, JSONObject>(activity){
			@Override
			protected void onPreExecute() {
				setHorizontal(true);
				super.onPreExecute();
			}
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject ret = null;
				try{
					/* If we have the file uploaded on our server,
					 * we can try doing OCR with the file already on the server.
					 */
					ret = ocrWithFileOnServer();
					// optBoolean reads a missing "success" as false, so any answer without success
					// true falls back to uploading the image. Progress 10 marks that switch.
					if(ret==null || !ret.optBoolean("success")){
						publishProgress((long)10);
						ret = ocrWithFileSending();
					}
				}catch(Exception ex){
					Log.e("", "Error ", ex);
					ret = null;
				}
				return ret;
			}
			
			private JSONObject ocrWithFileOnServer()throws Exception{
				// Without a server-side id the image has not been uploaded, so there is nothing to
				// recognize remotely and the upload path is used.
				if(mediaFieldData.fieldValue.fieldValueId==null){
					return null;
				}else{
					JSONObject request = new JSONObject();
					request.put("action", "ocr");
					request.put("field_value_id", mediaFieldData.fieldValue.fieldValueId);
					return Server.sendRequestSlow(request);
				}
			}

			private JSONObject ocrWithFileSending()throws Exception{
				File f = new File(mediaFieldData.path);
				if(!f.exists()){
					return null;
				}
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpContext localContext = new BasicHttpContext();
		        HttpPost httpPost = new HttpPost(Local.getApiUrl());
		        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener(){
					@Override
					public void transferred(long num, long totalSize) throws IOException {
						// Maps the upload onto the 33 to 66 band of the bar. With 500 of 1000
						// bytes sent, 100*500/1000 is 50, and 50/3 is 16, so progress is 49.
						long progress = 33 + 100*num/totalSize/3;
						publishProgress(progress);
					}
		        });
    			multipartContent.addPart("action", new StringBody("ocr"));
    			// The image is decoded, turned upright by its EXIF data and recompressed as JPEG
    			// at quality 85 before sending. Both bitmaps are recycled only after the bytes are
    			// in the stream.
    			Bitmap bitmap = ImageManager.bitmapFromLocalFile(f);
    			Bitmap rotated = ImageManager.applyExif(f, bitmap);
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			rotated.compress(Bitmap.CompressFormat.JPEG, 85, baos);
    			bitmap.recycle();
    			rotated.recycle();
    			multipartContent.addPart("file", new ByteArrayBody(baos.toByteArray(), "file"));
		        httpPost.setEntity(multipartContent);
		        // 33 marks the end of preparing the image, before the upload itself reports
		        // progress.
		        publishProgress((long)33);
		        HttpResponse response = httpClient.execute(httpPost, localContext);
		        String content = Util.inputStreamToString(response.getEntity().getContent(), "UTF-8");
		        httpClient.getConnectionManager().shutdown();
		        return new JSONObject(content);
			}
			
			@Override
			protected void onPostExecute(JSONObject result){
				super.onPostExecute(result);
				if(result!=null){
					try{
						// onPostExecute runs on the UI thread, so the callback may touch views. A
						// reply without an "ocr" key makes getString throw, and that exception is
						// passed on as the error.
						callback.recognized(result.getString("ocr"), null);
					}catch(Exception ex){
						callback.recognized(null, ex);
						ex.printStackTrace();
					}
				}else{
					callback.recognized(null, new Exception("Text not recognized"));
				}
			}
		}.execute();
	}

	
	public interface RecognizeCallback{
		void recognized(String text, Exception e);
	}

}
