/*
 * Draws a fanned pile of up to five photo thumbnails taken from a collection's samples.
 * setCollection starts a RowLoader on the given executor, which asks the image manager for each
 * sample's first photo; imageLoaded receives the bitmaps and redraws. A static counter, advanced
 * on each setCollection call, tags every load, so bitmaps arriving for an earlier collection are
 * recycled rather than shown.
 */
package com.talsarex.android.majorforms.activity;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CollectionView extends View implements ImageManager.ImageCallback {
	/**
	 * Shared across instances and only incremented, so each setCollection call gets a tag
	 * different from earlier ones.
	 */
	private static int tag = 0;
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private Integer currentTag;
	
	private RowLoader rowLoader;

	private List<ImageManager.Loader> loaders = Collections.synchronizedList(new ArrayList<ImageManager.Loader>()); 
	
	public CollectionView(Context context) {
		super(context);
	}

	public void setCollection(LocalId collectionId, ExecutorService loaderTread) {
		tag++;
		currentTag = tag;
		
		// Bitmaps of the previous collection are recycled and its pending loads canceled before
		// the lists are cleared, and an earlier RowLoader is flagged so it stops queuing loads.
		for(Bitmap bitmap: bitmaps)
			if(bitmap!=null)
				bitmap.recycle();

		synchronized(loaders) {
			for(ImageManager.Loader loader: loaders)
				loader.cancel();
			
			bitmaps.clear();
			loaders.clear();
		}
		
		if(rowLoader!=null)
			rowLoader.canceled = true;
		
		rowLoader = new RowLoader(MainActivity.imageManager, collectionId, currentTag);
		loaderTread.execute(rowLoader);		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int xd = (int) (80*getResources().getDisplayMetrics().density);
		// Width of the pile: the last card starts (n-1) steps of 80 dp after the first and is 150
		// dp wide, and x centers it, e.g. three cards at density 1 in a 480 px view give w 310 and
		// x 85.
		float w = (bitmaps.size() -1)*xd + 150*getResources().getDisplayMetrics().density; 
		int x = (int) ((getWidth()/2) - w / 2f);
		int y = 30;

		canvas.scale(.6f,.6f, getWidth()/2,0);
		
		int d = 0;
		
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setAlpha(64);
		shadowPaint.setAntiAlias(true);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(false);
		
		for(Bitmap b: bitmaps) {
			canvas.save();
			// Each card tilts by sin(2d)*10-5 degrees around its horizontal center, so the first
			// card (d 0) leans -5 degrees and later ones vary between -15 and 5.
			canvas.rotate(((float)Math.sin(d * 2)) * 10 - 5, x + b.getWidth()/2, b.getHeight()/2);
			canvas.drawRect(new Rect(x + 7, 37, b.getWidth() + x + 17, b.getHeight() + y + 17), shadowPaint);
			canvas.drawRect(new Rect(x, y, b.getWidth() + x + 10, b.getHeight() + y + 10), paint);
			canvas.drawBitmap(b, x + 5, 35, paint);
			canvas.restore();
			x += xd;
			d++;
		}
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error) {
		if(error == null) {
			// Only loads tagged for the current collection are kept; each new image goes to the
			// front of the list and so is drawn first, beneath the earlier ones.
			if(tag != currentTag) {
				if(bitmap != null)
					bitmap.recycle();
			} else if(bitmap != null) {
				bitmaps.add(0, bitmap);
				invalidate();
			}
		}
	}

	private class RowLoader implements Runnable {
		private final ImageManager imageManager;
		private final LocalId collectionId;
		boolean canceled;
		private final Integer tag;
		
		public RowLoader(ImageManager imageManager, LocalId collectionId, Integer tag) {
			this.imageManager = imageManager;
			this.collectionId = collectionId;
			this.tag = tag;
		}

		@Override
		public void run() {
			if(canceled) return;

			try {
				LocalDatabase db = MainActivity.getDb();
				if(db != null) {
					CollectionCache cc = db.getSamplesForCollection(collectionId, null);
					
					int cnt = 0;
					for(LocalId id: cc.recordIds) {
						Record r = cc.get(id);
						String f = r.getFirstPhotoPath();
						if(f!=null) {
							int width = (int) (150 * CollectionView.this.getResources().getDisplayMetrics().density);
							int height = (int) (100 * CollectionView.this.getResources().getDisplayMetrics().density);
							
							if(canceled) break;
							loaders.add(imageManager.loadImage(f, tag, new Point(width, height), true, CollectionView.this));
							
							// At most five photos are requested, counting only samples that have
							// one, and the canceled flag is checked before each request.
							if(++cnt>=5) break;
						}
						// stop once the database has been closed
						if(MainActivity.getDb() == null) break;
					}
				}
			} catch(SQLException e) {}
		}
	}
}
