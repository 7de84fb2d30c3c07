/*
 * Drives a grid of live video cells, each VideoItem getting its own libVLC MediaPlayer, with the
 * cell view, player, VideoSize and Handler held in lists indexed by position. setItems must run
 * first, since it fills those lists with null slots that getView fills the first time a position
 * is shown. Later passes, triggered by notifyDataSetChanged from surface and player events, start
 * playback once the TextureView is ready and refresh the error text. clear and releasePlayers stop
 * and release the players, and layoutVideo and applyAspect size each picture by the static
 * aspectMode shared by all instances.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/** 
 * Adapter for video grid
 */
public class VideoGridAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Set only through setItems; an empty input list is replaced by a new empty list.
	 */
	private List<VideoItem> items;
	/**
	 * Cached cell view per position; null until getView first builds that cell, and reset to null
	 * by clear and releasePlayers.
	 */
	private List<View> views;
	/**
	 * Player per position, parallel to views; a null slot means no player has been made yet or it
	 * was released.
	 */
	private List<MediaPlayer> players;
	/**
	 * Video size data per position, created with every field zero in getView.
	 */
	private List<VideoSize> states;
	private List<Handler> handlers;
	
	private int cellWidth;      // Width of grid element
	private int cellHeight;     // Height of grid element
	private int columns;        // Number of columns
	private Map<MediaPlayer, View> playerViews;    // Player<->View
	
	// Saved aspect mode
	private static int aspectMode = 0;

	// Libvlc instance
	private final LibVLC      libVlc;

	// VideoSize - saves playing video's properties
	class VideoSize {
		/**
		 * All fields start at zero, which layoutVideo treats as an unknown video size.
		 */
		private VideoSize() {
			videoHeight   = 0;
			videoWidth    = 0;
			visibleHeight = 0;
			visibleWidth  = 0;
			sarNum        = 0;
			sarDen        = 0;
		}
		
		// Height in pixels
		public int videoHeight;
		
		// Width in pixels
		public int videoWidth;
		
		// Visible height and width in pixels
		public int visibleHeight;
		public int visibleWidth;

		// Sample aspect ratio numerator
		public int sarNum;
		
		// Sample aspect ratio denominator
		public int sarDen;
	};
		
	/**
	 * The context must be an Activity, since the display size is read through its window manager.
	 * Cells start at a third of the display width with a 16:9 height: a 1080 px wide display gives
	 * 360 x 202 px cells.
	 */
	public VideoGridAdapter(Context ctx, LibVLC libVlc) {
		context = ctx;
		columns = 3;
		this.libVlc = libVlc;
		
		// Calculate cell width and height
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;		
		cellWidth = displayWidth / columns;
		cellHeight = (cellWidth * 9) / 16;
	}	
	
	/**
	 * Sets number of columns taking in account padding
	 * between cells.
	 */
	public void setColumns(int count) {
		columns = count;

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;		

		// Each column gives up 4 dp and 2 dp on both sides. If dpToPx gives 8 px and 4 px for
		// these, then 3 columns on a 1080 px display leave 1080 - 48 - 24 = 1008 px, so cells are
		// 336 px wide and 189 px high. count must be positive.
		int rest = displayWidth - Utils.dpToPx(context, 4) * 2 * count -
					Utils.dpToPx(context, 2) * 2 * count;
		// A negative remainder is clamped so a cell never gets a negative width.
		if (rest < 0)
			rest = 0;
		cellWidth = Math.round(rest / count);
		cellHeight = (cellWidth * 9) / 16;
	}

	/**
	 * Calculate width of grid element taking in account padding.
	 * 
	 * @return - Grid cell width
	 */
	public int computeCellWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;		
		int rest = displayWidth / columns;	
		// One column's share of the display width minus 40 dip converted by Utils.dipToPixels;
		// cellWidth and cellHeight are not changed.
		int ret = Math.round(rest - Utils.dipToPixels(40f, context));
		return ret;
	}
	
	/** 
	 * Returns items being played in grid
	 */
	public List<VideoItem> getItems() {
		return items;
	}

	/**
	 * Initialises needed caches.
	 */
	public void setItems(List<VideoItem> items) {		
		// Every cache gets one null slot per item, so getView can call get and set by position
		// without index errors. The caller's list is kept as it is, so later changes to it are
		// seen here.
		if (!items.isEmpty()) {
			this.items = items;
			views = new ArrayList<View>(this.items.size());
			players = new ArrayList<MediaPlayer>(this.items.size());
			states = new ArrayList<VideoSize>(this.items.size());
			handlers = new ArrayList<Handler>(this.items.size());
			playerViews = new HashMap<MediaPlayer, View>();
			
			for(int i = 0; i < this.items.size(); ++i) {
				views.add(i, null);
				players.add(i, null);
				states.add(i, null);
				handlers.add(i, null);
			}
		}
		else {
			// New empty items
			this.items = new ArrayList<VideoItem>();
			// An empty input leaves empty caches, so getCount reports 0 and no cell is built.
			views = new ArrayList<View>(this.items.size());
			players = new ArrayList<MediaPlayer>(this.items.size());
			states = new ArrayList<VideoSize>(this.items.size());
			handlers = new ArrayList<Handler>(this.items.size());
			playerViews = new HashMap<MediaPlayer, View>();			
		}
	}

	// @see android.widget.Adapter#getCount()
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	// @see android.widget.Adapter#getItem(int)
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	// @see android.widget.Adapter#getItemId(int)
	@Override
	public long getItemId(int position) {
		return position;
	}

	// @see android.widget.Adapter#getItemViewType(int)
	@Override
	public int getItemViewType(int position) {
		// One view type for all: getView ignores the view the list offers and returns the cell's
		// own, so each cell keeps its own player and surface.
		return 0;
	}

	// @see android.widget.Adapter#getViewTypeCount()
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	// @see android.widget.BaseAdapter#hasStableIds()
	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they stay stable only while the item list keeps its order.
		return true;
	}
	
	/**
	 * Clear all adapter's cached data.
	 */
	public void clear() {
		// Stops, detaches and releases each live player, then refills the lists with null slots
		// for the current items so later getView calls rebuild every cell. setItems must have run
		// first, because players and playerViews are used directly.
		Log.d("***GridAdapter", "Clear adapter");

		for (MediaPlayer player: players) {
			if (player != null) {
				player.stop();
				
				IVLCVout vlVout = player.getVLCVout();
				// The detach is wrapped so that a failure still lets release run and the loop go
				// on to the next player.
				try {
					vlVout.detachViews();
				}
				catch (Exception e) {
					Log.e("***GridAdapter", "Exectption detaching view");
				}
				
				player.release();
			}
		}
		
		players.clear();
		views.clear();
		states.clear();
		handlers.clear();
		if (items != null) {

			for(int i = 0; i < items.size(); ++i) {
				views.add(i, null);
				players.add(i, null);
				states.add(i, null);
				handlers.add(i, null);
			}
		}
		playerViews.clear();		
	}
	
	/**
	 * Start player with applied settings.
	 */
	private void startPlayer(MediaPlayer player, final int position, 
			TextureView holder, VideoItem item) {
		final IVLCVout vlVout = player.getVLCVout();

		Log.d("***GridAdapter", "Views not attached, set it");

		// The TextureView is attached as output before any media is set, so playback has a surface
		// to draw on.
		vlVout.setVideoView(holder);
		vlVout.attachViews();

		if(!player.isPlaying()) {
			Log.d("***GridAdapter", "Play: " + item.url);

			// Media is created only when the player is not already playing; the local Media handle
			// is released once it has been handed to the player.
			Media media = new Media(libVlc, Uri.parse(item.url));
			
			player.setMedia(media);
			media.release();

			player.play();
			// Cells play muted.
			player.setVolume(0);

			// layoutVideo reads the views, players and states entries for this position, which
			// getView has already stored.
			layoutVideo(position);			
		}		
	}

	
	// @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Builds each cell once per position and returns that same view on later calls, ignoring
		// convertView. Playback starts on a later pass through the first branch, after a surface
		// or player event has refreshed the grid.
		View view = null;
		
		final VideoItem item = items.get(position);
		
		if(views.get(position) != null) {
			view = views.get(position);

			final TextureView surfaceView = (TextureView)view.findViewById(R.id.video_view);			
			final MediaPlayer player = players.get(position);			
			// State 7 (error) is shown as an error on the cell; 6 is a stream that ended.
			int state = player.getPlayerState();
			TextView errorView = (TextView)view.findViewById(R.id.error_text);

			if (state == 7) {
				errorView.setVisibility(View.VISIBLE);
			}
			else {
				errorView.setVisibility(View.GONE);
			}
			
			// Playback starts only when the TextureView has a surface and the player has no views
			// attached, so repeated getView calls do not restart it.
			if(surfaceView.isAvailable()) {
				if(!player.getVLCVout().areViewsAttached()) {
					startPlayer(player, position, surfaceView, item);
				}
			}
		} 
		else {
			view = View.inflate(context, R.layout.grid_element, null);
			
			// Set item name
			TextView title = (TextView) view.findViewById(R.id.name);
			title.setText(item.name);
			
			final TextureView surfaceView = (TextureView)view.findViewById(R.id.video_view);
			
			Log.d("***GridAdapter", "Create player");

			final MediaPlayer player = new MediaPlayer(libVlc);

			// Listen for MediaPlayer events
			player.setEventListener(new MediaPlayer.EventListener() {
				@Override
				public void onEvent(VLCEvent event) {
					handleEvent((MediaPlayer.Event) event);
				}

				public void handleEvent(MediaPlayer.Event event) {
					if (event.type == MediaPlayer.Event.EncounteredError) {
						Log.d("***GridAdapter", "Error " + position);
						notifyDataSetChanged();
					}
					else if (event.type == MediaPlayer.Event.Playing) {
						Log.d("***GridAdapter", "Playing " + position);
						notifyDataSetChanged();
					}
				}
			});
			
			
			final VideoSize size = new VideoSize();
			final Handler handler = new Handler();
			
			// Save view/player references
			views.set(position, view);
			players.set(position, player);
			states.set(position, size);
			handlers.set(position, handler); 
			
			// Hide any error message
			TextView errorView = (TextView)view.findViewById(R.id.error_text);
			errorView.setVisibility(View.GONE);
			
			// The surface is sized to the cell until layoutVideo resizes it.
			FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
			vlp.width = cellWidth;
			vlp.height = cellHeight;
			surfaceView.setLayoutParams(vlp);
			
			// Part of initialisation, start player on the next update cycle.
			surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				
				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
				
				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
				
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning false tells TextureView not to release the SurfaceTexture itself.
					return false;
				}
				
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					// The refresh sends the grid back into getView, where isAvailable now holds
					// and the player is started.
					notifyDataSetChanged();
				}
			});			
		}
		
		final FrameLayout layout = (FrameLayout)view.findViewById(R.id.parentVideo);
		
		// With no blink active or pending, the frame shows a 2 px red border for an alarm-linked
		// item and no border otherwise.
		if (!item.blinkOn && !item.blinkPending) {
			if (item.alarmLinked) {
				layout.setPadding(2, 2, 2, 2);
				layout.setBackgroundColor(Color.RED);
			}
			else {
				layout.setPadding(0, 0, 0, 0);
				layout.setBackgroundColor(0);
			}
		}
		else {
			// The blink colour is yellow when blinkOn is set and red when only blinkPending is
			// set. The border is drawn and then cleared straight away, and an animator fades the
			// frame from transparent to that colour over 100 ms after a 300 ms delay.
			int color;
			
			// Square blinking
			if (item.blinkOn) {
				color = Color.YELLOW;
				layout.setPadding(2, 2, 2, 2);
				layout.setBackgroundColor(Color.YELLOW);
			}
			else {
				color = Color.RED;
				layout.setPadding(2, 2, 2, 2);
				layout.setBackgroundColor(Color.RED);
			}

			layout.clearAnimation();
			layout.setBackgroundColor(0);
			layout.setPadding(0, 0, 0, 0);

			final ValueAnimator valueAnimator =
					ValueAnimator.ofObject(new ArgbEvaluator(), 0, color);
			
			valueAnimator.setDuration(100);
			valueAnimator.setRepeatCount(0);
			valueAnimator.setStartDelay(300);
			valueAnimator.setInterpolator(new LinearInterpolator());
			final boolean blinkOn = item.blinkOn;
			
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int color = (int)valueAnimator.getAnimatedValue();
					layout.setBackgroundColor(color);
				}
			});

			// The end listener counts finished runs. After each of the first four it clears the
			// background 300 ms later and restarts the animator, so the fade plays five times.
			// After the fifth run it restores the alarm or plain border and clears the blink flags
			// of every item.
			valueAnimator.addListener(new Animator.AnimatorListener() {
				int count = 0;
				int _color = color;
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					Log.d("***GridAdapter", "Animation ends, clear " + count);

					if (layout == null)
						return;
					
					if (++count < 5) {
						if ((count % 2) == 0) { 
							layout.setBackgroundColor(_color);
						}
						else {								
							layout.setBackgroundColor(_color);
						}

						// Restarting after 300 ms with a cleared background makes each fade read
						// as a separate flash.
						MKApp.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (layout == null || valueAnimator == null)
									return;
								
								layout.setBackgroundColor(0);
								valueAnimator.start();
							}
						}, 300);
					}
					else {
						MKApp.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (item == null)
									 return;
								
								if (item.alarmLinked) {
									layout.setPadding(2, 2, 2, 2);
									layout.setBackgroundColor(Color.RED);
								}
								else {
									layout.setPadding(0, 0, 0, 0);
									layout.setBackgroundColor(0);									
								}
							}
						}, 300);
						
						// Clearing every item's flags here means other cells still marked as
						// pending show the plain or alarm border on their next getView.
						if (items != null) {
							for (VideoItem itm: items) {
								itm.blinkPending = false;
								itm.blinkOn = false;
							}
						}
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
						
			valueAnimator.start();
			Log.d("***GridAdapter", "Do run animation");
			// The flags are cleared as soon as the blink starts, so a later getView for this cell,
			// such as one caused by notifyDataSetChanged, does not start a second animator.
			item.blinkPending = false;
			item.blinkOn = false;
		}
		
		 return view;
	}

	/**
	 * Release players to free needed resources.
	 */
	public void releasePlayers() {
		if (players == null)
			return;
		
		// The released players and their cells leave the lists, so clear does not release them
		// again and the next getView builds fresh ones.
		for (MediaPlayer player: players) {
			if (player != null) {
				IVLCVout vlVout = player.getVLCVout();
				
				try {
					vlVout.detachViews();
				}
				catch (Exception e) {}
				
				player.stop();
				player.release();
			}
		}
		// Only players and views are set to null; states and handlers keep their entries until
		// clear or setItems.
		Collections.fill(players, null);
		Collections.fill(views, null);
	}

	/**
	 * Clean adapter's data.
	 */
	public void resetAdapter() {
		// Does nothing before setItems, while players is still null, so clear never runs on lists
		// that do not exist yet.
		if (players == null)
			return;
		
		clear();
	}
	
	/**
	 * Refresh data and grid view.
	 */
	public void refresh() {
		// Skips the refresh until setItems has created the lists.
		if (players == null)
			return;

		notifyDataSetChanged();
	}
	
	/**
	 * Set player sizes taking in account current aspect ratio.
	 * Each player has its saved aspect and size. 
	 */
	private void layoutVideo(int position) {
		int width = cellWidth;
		int height = cellHeight;
		
	    // Returns early for a position past the player list. Otherwise the cell view, player and
	    // VideoSize for that position must already be set, as they are when startPlayer calls
	    // this.
	    if(players == null || position >= players.size()) return;
	    
	    MediaPlayer player = players.get(position);
	    View parent = views.get(position);
	    final TextureView surfaceView = (TextureView)parent.findViewById(R.id.video_view);
	    FrameLayout frame = (FrameLayout)parent.findViewById(R.id.parentVideo);
	    
	    VideoSize size = states.get(position);

	    // Set aspect ratio/scale
	    player.getVLCVout().setWindowSize(cellWidth, cellHeight);
	    
	    FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
	    LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) frame.getLayoutParams();

	    // A zero width or height, as a fresh VideoSize has, keeps the surface at cell size and
	    // leaves aspect handling to the player through applyAspect.
	    if (size.videoWidth * size.videoHeight == 0) {
	        // Unknown video size: the player places the video itself
	    	vlp.width = cellWidth;
	    	vlp.height = cellHeight;
	    	surfaceView.setLayoutParams(vlp);

	    	applyAspect(width, height, player);
	        surfaceView.invalidate();
	        return;
	    }
	    
	    // Handle player resizing according to player aspect mode
	    if (vlp.width == vlp.height && vlp.width == FrameLayout.LayoutParams.MATCH_PARENT) {
	        player.setAspectRatio(null);
	        player.setScale(0);
	    }

	    double dw = width, dh = height;
	    
	    // Swap dimensions when they don't match the screen orientation
	    Configuration configuration = context.getResources().getConfiguration();
	    // Swaps when the cell's shape disagrees with the device orientation: a 336 x 189 cell in
	    // portrait becomes 189 x 336.
	    if ((width > height && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ||
	    	(width < height && configuration.orientation != Configuration.ORIENTATION_PORTRAIT)) {
	        dw = height;
	        dh = width;
	    }
	      	    
	    double ar, vw;
	    // Equal sar values, including 0 and 0, mean square pixels. With a visible size of 1280 x
	    // 720 and a sar of 4/3, vw is 1706.67 and ar is 2.37.
	    if(size.sarDen == size.sarNum) {
	        /* No indication about the density ratio, use the video
	           resolution */
	        vw = size.visibleWidth;
	        ar = size.visibleWidth  / (double)size.visibleHeight;
	    } else {
	        /* Use the specified aspect ratio */
	        vw = size.visibleWidth * (double)size.sarNum / size.sarDen;
	        ar = vw / size.visibleHeight;
	    }
	    
	    /* compute the display aspect ratio */
	    double dar = dw / dh;
	    
	    // Mode 0 fits the whole picture: for a 336 x 189 cell (dar 1.78) and ar 2.37, dar < ar, so
	    // dh becomes 336 / 2.37 ≈ 141.8. Mode 1 fills the cell and overflows the other side, and
	    // mode 5 uses the visible video size. Any other mode keeps dw and dh as computed above.
	    switch (aspectMode) {
	        case 0: // best fit
	            if (dar < ar)
	                dh = dw / ar;
	            else
	                dw = dh * ar;
	            break;
	        case 1: // fit screen
	            if (dar >= ar)
	                dh = dw / ar; /* horizontal */
	            else
	                dw = dh * ar; /* vertical */
	            break;
	        case 3: // 16:9
	            ar = 16.0 / 9.0;
	            if (dar < ar)
	                dh = dw / ar;
	            else
	                dw = dh * ar;
	            break;
	        case 4: // 4:3
	            ar = 4.0 / 3.0;
	            if (dar < ar)
	                dh = dw / ar;
	            else
	                dw = dh * ar;
	            break;
	        case 5: // original size
	            dh = size.visibleHeight;
	            dw = vw;
	            break;
	    }
	    
	    // The surface is enlarged by the ratio of full to visible video size, so that the visible
	    // area fills dw x dh.
	    vlp.width = (int)Math.ceil(dw * size.videoWidth / size.visibleWidth);
	    vlp.height = (int)Math.ceil(dh * size.videoHeight / size.visibleHeight);
	    surfaceView.setLayoutParams(vlp);
	    
	    // Layout parent (FrameLayout)
	    LinearLayout.LayoutParams parentParams = (LinearLayout.LayoutParams)frame.getLayoutParams();
	    // The frame is given the floored size dw x dh.
	    vlp.width = (int)Math.floor(dw);
	    vlp.height = (int)Math.floor(dh);
	    frame.setLayoutParams(vlp);

	    surfaceView.invalidate();
	}
	
	/**
	 * Give player aspect ratio/scale according to current mode.
	 */
	private void applyAspect(int dw, int dh, MediaPlayer player) {
	    // Modes 0 and 5 set no forced ratio, at automatic fit and at scale 1 respectively. Modes 3
	    // and 4 force a fixed ratio string, mode 1 computes a fill scale from the current video
	    // track, and mode 2 forces the cell's own dw:dh ratio.
	    switch (aspectMode) {
	        case 0:
	            player.setAspectRatio(null);
	            player.setScale(0);
	            break;
	        case 1:
	        case 2: {
	                Media.VideoTrack vtrack = player.getCurrentVideoTrack();

	                // Without a current video track, modes 1 and 2 change nothing.
	                if (vtrack == null)
	                    return;
	                // LeftBottom and RightTop are quarter-turn rotations, so width and height are
	                // swapped before comparing the video with the cell.
	                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
	                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;

	                if (aspectMode == 1) {
	                    int videoWidth = vtrack.width;
	                    int videoHeight = vtrack.height;

	                    if (videoSwapped) {
	                        int swap = videoWidth;
	                        videoWidth = videoHeight;
	                        videoHeight = swap;
	                    }
	                    // A non-square sample aspect stretches the width: 720 px at a sar of 16/15
	                    // becomes 768 px.
	                    if (vtrack.sarNum != vtrack.sarDen)
	                        videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;

	                    float ar = videoWidth / (float) videoHeight;
	                    float dar = dw / (float) dh;

	                    // Scaling by the axis on which the video is relatively shorter fills the
	                    // cell and overflows the other axis. A 336 x 189 cell (dar 1.78) with a
	                    // 640 x 480 video (ar 1.33) gives a horizontal scale of 336 / 640 = 0.525.
	                    float scale;
	                    if (dar >= ar)
	                        scale = dw / (float) videoWidth; /* horizontal */
	                    else
	                        scale = dh / (float) videoHeight; /* vertical */
	                    player.setScale(scale);
	                    player.setAspectRatio(null);
	                } else {
	                    player.setScale(0);
	                    // For a swapped track the ratio is given as height:width so that the
	                    // rotated picture still matches the cell.
	                    player.setAspectRatio(!videoSwapped ? ""+dw+":"+dh
	                            : ""+dh+":"+dw);
	                }
	                break;
	            }
	        case 3:
	            player.setAspectRatio("16:9");
	            player.setScale(0);
	            break;
	        case 4:
	            player.setAspectRatio("4:3");
	            player.setScale(0);
	            break;
	        case 5:
	            player.setAspectRatio(null);
	            player.setScale(1);
	            break;
	    }
	}
}
