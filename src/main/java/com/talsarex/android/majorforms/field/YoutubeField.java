/*
 * Stores YouTube video IDs for one form field of a Record and shows each one as a tappable
 * thumbnail. createView inflates the field layout, keeps its inner layout in the shared layout
 * field, and fills it through reloadList. Writable views also get a button that starts a two-step
 * flow. The flow asks for a search term, which it remembers in the database config, runs
 * GetYouTubeUserVideosTask with that term, and lists the results. Picking a video writes its id to
 * the record and reloads the thumbnails, and a long press on a thumbnail offers removal, which
 * also writes the record and reloads.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.field.youtube.GetYouTubeUserVideosTask;
import com.talsarex.android.majorforms.field.youtube.UrlImageView;
import com.talsarex.android.majorforms.field.youtube.Video;
import com.talsarex.android.majorforms.field.youtube.VideoClickListener;
import com.talsarex.android.majorforms.field.youtube.VideosListView;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.List;

public class YoutubeField extends AppField {
    EditText editText;
    private LinearLayout layout;

    public YoutubeField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help, int fieldTypeId,
            int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
        super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
    }

    @Override
    public View createWritableView(final Activity activity, final Record record) {
        return createView(activity, record, true);
    }

    @Override
    public View createReadonlyView(final Activity activity, final Record record) {
        return createView(activity, record, false);
    }
    
    /**
     * Both public view methods end here, and writable only decides whether the set button is
     * added. Each call replaces the layout field, so later reloads redraw into the view created
     * most recently.
     */
    private LinearLayout createView(final Activity activity, final Record record, boolean writable) {
        LinearLayout root = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field, null);
        setTitle(root);
        layout = (LinearLayout) root.findViewById(R.id.layout);
        LinearLayout outerLayout = (LinearLayout) root.findViewById(R.id.outerLayout);
        // Must come after layout is assigned, since reloadList clears and fills that field.
        reloadList(activity, record);
        if (writable) {
            Button set = new Button(activity);
            set.setText("Set youtube video");
            set.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showVideoSearchPopup(activity, record);
                }
            });

            // The button goes into outerLayout rather than layout, so removeAllViews in reloadList
            // never removes it.
            outerLayout.addView(set);
        }
        return root;
    }

    /**
     * Rebuilds the thumbnail row from the record's current strings, one UrlImageView per id.
     * Clearing first keeps repeated calls from duplicating thumbnails.
     */
    private void reloadList(final Activity activity, final Record record) {
        List<String> videos = record.getStrings(this);
        layout.removeAllViews();
        for (final String videoId : videos) {
            UrlImageView thumbnail = new UrlImageView(activity);
            String url = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
            thumbnail.setImageDrawable(url);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                    activity.startActivity(browserIntent);
                }
            });
            thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeletePopup(activity, record, videoId);
                    // Returning true consumes the long press, so the plain click handler does not
                    // also open the browser.
                    return true;
                }
            });
            thumbnail.setPadding(5, 5, 5, 5);
            layout.addView(thumbnail);
        }
    }

    private void showDeletePopup(final Activity activity, final Record record, final String videoId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Remove youtube video?");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Overwrites the field's stored value, then redraws the row from whatever
                // getStrings now returns.
                record.setString(YoutubeField.this, ""); //TODO: allow more than 1 video
                reloadList(activity, record);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showVideoSearchPopup(final Activity activity, final Record record) {
        // The last search term is kept under youtube_search so the dialog reopens prefilled; null
        // means none has been saved yet.
        final String youtubeSearch = MainActivity.getDb().getConfig("youtube_search");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Search youtube:");
        final EditText input = new EditText(activity);
        if (youtubeSearch != null) {
            input.setText(youtubeSearch);
        }
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry closes the dialog without saving or searching.
                if (!input.getText().toString().isEmpty()) {
                    MainActivity.getDb().setConfig("youtube_search", input.getText().toString());
                    showVideoSelectPopup(activity, record, input.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * The username argument is the search text, passed unchanged to
     * GetYouTubeUserVideosTask.execute.
     */
    private void showVideoSelectPopup(final Activity activity, final Record record, String username) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Videos loading...");

        final VideosListView videos = new VideosListView(activity);
        builder.setView(videos);

        builder.setNegativeButton(R.string.cancel, null);

        // The dialog is created before the listener is attached so that the listener can dismiss
        // it after a pick.
        final AlertDialog dialog = builder.create();
        videos.setOnVideoClickListener(new VideoClickListener() {
            @Override
            public void onVideoClicked(Video video) {
                // Stores only video.id, since reloadList rebuilds both the thumbnail URL and the
                // watch URL from it.
                record.setString(YoutubeField.this, video.id);
                reloadList(activity, record);
                dialog.dismiss();
            }
        });

        // Shown with an empty list and a loading title; the task fills it in later from
        // onPostExecute on the UI thread.
        dialog.show();

        new GetYouTubeUserVideosTask() {
            @Override
            protected void onPostExecute(List<Video> result) {
                // A null result is treated as a failed request, and the message comes from the
                // task's exception field. An empty list gets its own alert, and both cases close
                // the dialog.
                if (result == null) {
                    Util.showAlert(activity, "Could not connect to youtube: " + exception.getMessage());
                    dialog.dismiss();

                } else if (result.size() == 0) {
                    Util.showAlert(activity, "No videos found!");
                    dialog.dismiss();
                }

                else {
                    dialog.setTitle("Select your video");
                    videos.setVideos(result);
                }
            }
        }.execute(username);
    }

}
