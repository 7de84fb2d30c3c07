/*
 * Drives a screen that creates or edits one camera entry with two stream addresses, a low side
 * built from the camera's alt* fields and a high side built from its plain fields. start() passes
 * a create flag and a list index. onCreate copies the stored entry into per-side text fields and
 * keeps a snapshot of the original values. The address dialog edits those text fields and rebuilds
 * camera. Each play button toggles a muted libVLC preview on a TextureView and, when it stops,
 * saves the current frame as a temporary JPEG that saveCamera later copies to the image named
 * after the label. onStart and onStop attach and detach the video outputs, and onBackPressed
 * compares the screen with the snapshot and asks whether to save.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.RectangleCheckbox;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import unnamed.CameraSource;
import unnamed.ScreenUtils;
import unnamed.UiHelper;

/**
 * The low and high previews each have their own player, surface, frame, handler, error label and
 * flags. The low side always uses the alternate URL (buildAltUrl) and the high side the main URL
 * (buildUrl).
 */
public class CameraEditActivity extends BaseActivity
{
	private static final String LOG_TAG = "***CameraEdit";
	/**
	 * Intent extra keys written by start() and read in onCreate. A missing index reads as -1 and a
	 * missing create flag reads as false.
	 */
	private static final String CAMERA_EXTRA_CREATE = "***CameraEdit.extra_create";
	private static final String CAMERA_EXTRA_IDX = "***CameraEdit.extra_idx";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		initLayout(savedInstanceState, R.layout.edit_camera_activity);
		View backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});
		UserSession userSession = UserSession.getInstance(this);
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		Button save = (Button) findViewById(R.id.button1);
		Button links = (Button) findViewById(R.id.button2);
		Button delete = (Button) findViewById(R.id.button3);
		final ImageView lowStreamPlay = (ImageView) findViewById(R.id.play1);
		final ImageView highStreamPlay = (ImageView) findViewById(R.id.play2);
		EditText cameraLabel = (EditText) findViewById(R.id.edittext_camera);
		// These views are kept in fields because the address dialog's confirm handler later
		// rewrites their text and input type.
		urlLowView = (TextView) findViewById(R.id.edittext_url_low);
		urlHighView = (TextView) findViewById(R.id.edittext_url_high);
		EditText cameraNotes = (EditText) findViewById(R.id.edittext_notes);
		lowFrame = (FrameLayout) findViewById(R.id.video_surface_frame1);
		lowSurface = (TextureView) findViewById(R.id.surface_stub1);
		highFrame = (FrameLayout) findViewById(R.id.video_surface_frame2);
		highSurface = (TextureView) findViewById(R.id.surface_stub2);
		errorTextLow = (TextView) findViewById(R.id.error_text1);
		errorTextLow.setVisibility(View.GONE);
		errorTextHigh = (TextView) findViewById(R.id.error_text2);
		errorTextHigh.setVisibility(View.GONE);
		// An index of -1 means no stored camera. In edit mode this makes the activity finish
		// below.
		cameraIndex = getIntent().getIntExtra(CAMERA_EXTRA_IDX, -1);
		if (cameraIndex == -1)
		{
			camera = new CameraSource();
		} else
		{
			camera = userSession.getCamera(cameraIndex);
		}
		errorTextLow.setText(R.string.preview);
		errorTextLow.setVisibility(View.VISIBLE);
		// Both players share the application's libVlc instance. They stay alive until onDestroy
		// releases them.
		lowPlayer = new MediaPlayer(MKApp.libVlc);
		this.lowPlayer.setEventListener(new MediaPlayer.EventListener()
		{

			@Override
			public void onEvent(VLCEvent event)
			{
				// libVLC delivers a plain VLCEvent, so it is cast to reach the player-specific
				// event type.
				handleEvent((MediaPlayer.Event) event);
			}

			public void handleEvent(MediaPlayer.Event event)
			{
				Log.d(LOG_TAG, "Event: " + event.type);
				// An error swaps the placeholder text for the error message, and Playing hides the
				// label. Any other event is only logged.
				if (event.type == MediaPlayer.Event.EncounteredError)
				{
					errorTextLow.setText(R.string.error_msg);
					errorTextLow.setVisibility(View.VISIBLE);
				} else if (event.type == MediaPlayer.Event.Playing)
				{
					errorTextLow.setVisibility(View.GONE);
				}
			}
		});
		errorTextHigh.setText(R.string.preview);
		errorTextHigh.setVisibility(View.VISIBLE);
		highPlayer = new MediaPlayer(MKApp.libVlc);
		this.highPlayer.setEventListener(new MediaPlayer.EventListener()
		{

			@Override
			public void onEvent(VLCEvent event)
			{
				handleEvent((MediaPlayer.Event) event);
			}

			public void handleEvent(MediaPlayer.Event event)
			{
				Log.d(LOG_TAG, "Event: " + event.type);
				if (event.type == MediaPlayer.Event.EncounteredError)
				{
					errorTextHigh.setText(R.string.error_msg);
					errorTextHigh.setVisibility(View.VISIBLE);
				} else if (event.type == MediaPlayer.Event.Playing)
				{
					errorTextHigh.setVisibility(View.GONE);
				}
			}
		});
		boolean create = getIntent().getBooleanExtra(CAMERA_EXTRA_CREATE, false);
		if (create)
		{
			Log.d(LOG_TAG, "Create");
			links.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			// The save button is the only visible button in create mode, so its side margins are
			// cleared. saveCamera restores a right margin once the other buttons return.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) save.getLayoutParams();
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			save.setText(R.string.camera_create);
			lowFrame.setVisibility(View.VISIBLE);
			highFrame.setVisibility(View.VISIBLE);
			creating = true;
			// camera is replaced with a fresh, empty source whatever the index, so create mode
			// never edits a stored entry.
			camera = new CameraSource();
		} else
		{
			Log.d(LOG_TAG, "Edit");
			creating = false;
			// Editing needs a stored entry. Without one the activity closes before any camera
			// field is read.
			if (cameraIndex == -1)
			{
				finish();
				return;
			}
			// All later CameraSource rebuilds and the address dialog read these text fields, not
			// camera itself. The alt* values feed the low side and the plain values feed the high
			// side.
			lowUrlText = camera.altRawUrl;
			lowComposeUrlText = camera.altUrl;
			lowPortText = camera.altPort;
			lowUserText = camera.altUser;
			lowPassText = camera.altPassword;
			highUrlText = camera.rawUrl;
			highComposeUrlText = camera.url;
			highPortText = camera.port;
			highUserText = camera.user;
			highPassText = camera.password;
			// These four values are kept as they are and passed back into every CameraSource built
			// here. The play handlers may overwrite them with the width and height of a measured
			// video track.
			lowTrackWidth = camera.channelNumber;
			lowTrackHeight = camera.frameRate;
			highTrackWidth = camera.sensorType;
			highTrackHeight = camera.timeout;
			// This snapshot of the stored entry is what onBackPressed and saveCamera compare
			// against to detect edits and renames.
			originalMediaUri = camera.getPreferredUrl();
			originalName = camera.label;
			originalNotes = camera.description;
			originalHighUrl = camera.buildUrl();
			originalLowUrl = camera.buildAltUrl();
			lowCompose = camera.buildAltFromParts;
			highCompose = camera.buildFromParts;
			cameraLabel.setText(camera.label);
			urlHighView.setText(camera.buildUrl());
			urlLowView.setText(camera.buildAltUrl());
			// A non-empty stored password turns the displayed URL into a password-style field so
			// its text is masked. An empty or null password shows it as plain text.
			if (camera.password != null && !camera.password.equals(""))
			{
				urlHighView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else
			{
				urlHighView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			}
			if (camera.altPassword != null && !camera.altPassword.equals(""))
			{
				urlLowView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else
			{
				urlLowView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			}
			cameraNotes.setText(camera.description);
		}
		urlHighView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// false opens the dialog for the high (main) address and true for the low
				// (alternate) one.
				showAddressDialog(false);
			}
		});
		urlLowView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showAddressDialog(true);
			}
		});
		save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveCamera();
			}
		});
		delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Mode 0 builds the delete confirmation. The dialog is rebuilt on every tap.
				createConfirmDialog(0);
				if (cameraConfirmDialog != null && !cameraConfirmDialog.isShowing())
				{
					cameraConfirmDialog.show();
				}
			}
		});
		links.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CameraLinksActivity.start(CameraEditActivity.this, camera.label);
			}
		});
		// Any preview snapshot left from an earlier visit is deleted here, so saveCamera only
		// copies frames captured during this visit. Errors are ignored because the file is often
		// absent.
		final String tmpLowFileName = Base64.encodeToString("tmp_filename_low_preview".getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP);
		try
		{
			File sdCard = Utils.storageDir;
			sdCard.mkdirs();
			String path = sdCard.getAbsolutePath() + "/" + tmpLowFileName + ".jpg";
			File image = new File(path);
			image.delete();
		} catch (Exception e)
		{
		}
		final String tmpHighFileName = Base64.encodeToString("tmp_filename_high_preview".getBytes(),
				Base64.NO_PADDING | Base64.NO_WRAP);
		try
		{
			File sdCard = Utils.storageDir;
			sdCard.mkdirs();
			String path = sdCard.getAbsolutePath() + "/" + tmpHighFileName + ".jpg";
			File image = new File(path);
			image.delete();
		} catch (Exception e)
		{
		}
		// Each tap toggles this preview. lowPlaying decides whether the tap stops or starts it,
		// and the icon is swapped to match.
		lowStreamPlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (lowPlayer == null)
				{
					return;
				}
				if (lowPlaying)
				{
					lowStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_play));
					if (lowPlayer.getMedia() != null)
					{
						Log.d(LOG_TAG, "Track " + lowPlayer.getMedia().getTrackCount());
						// Only the first video track found is measured. Its size is stored so the
						// next CameraSource built carries it.
						for (int i = 0; i < lowPlayer.getMedia().getTrackCount(); i++)
						{
							Media.Track tr = lowPlayer.getMedia().getTrack(i);
							if (tr.type == Media.Track.Type.Video)
							{
								Media.VideoTrack vtr = (Media.VideoTrack) tr;
								lowTrackWidth = vtr.width;
								lowTrackHeight = vtr.height;
								break;
							}
						}
					}
					if (lowPlayer != null)
					{
						// Stopping also hides the label, so an earlier error message does not stay
						// over the captured frame.
						lowPlayer.stop();
						errorTextLow.setVisibility(View.GONE);
					}
					// getBitmap returns the TextureView's current frame, or null when it has none.
					// In that case no snapshot file is written.
					Bitmap bm = lowSurface.getBitmap();
					String tmpLowFileName = Base64.encodeToString("tmp_filename_low_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					if (bm != null)
					{
						UiHelper.saveBitmapToDir(bm, CameraEditActivity.this, tmpLowFileName);
						// The bitmap is recycled once written, since only the file is needed
						// afterwards.
						bm.recycle();
					}
					try
					{
						File sdCard = Utils.storageDir;
						sdCard.mkdirs();
						String path = sdCard.getAbsolutePath() + "/" + tmpLowFileName + ".jpg";
						File image = new File(path);
						// Picasso caches images by path, so the entry for the snapshot path is
						// dropped to make the new file show up. Failures are ignored.
						Picasso.with(MKApp.visibleContext).invalidate(image);
					} catch (Exception e)
					{
					}
					lowPlaying = false;
				} else
				{
					lowStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_pause));
					if (lowPlayer != null)
					{
						// A new Media is built from the current alternate URL on every start, so
						// edits confirmed in the address dialog take effect on the next play.
						Media media = new Media(MKApp.libVlc, Uri.parse(camera.buildAltUrl()));
						lowPlayer.setMedia(media);
						// setMedia keeps its own reference to the media, so the local one is
						// released straight away.
						media.release();
						lowPlayer.play();
						// Volume 0 keeps the preview silent.
						lowPlayer.setVolume(0);
					}
					lowPlaying = true;
				}
			}
		});
		highStreamPlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (highPlayer == null)
				{
					return;
				}
				if (highPlaying)
				{
					highStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_play));
					if (highPlayer.getMedia() != null)
					{
						Log.d(LOG_TAG, "Track " + highPlayer.getMedia().getTrackCount());
						for (int i = 0; i < highPlayer.getMedia().getTrackCount(); i++)
						{
							Media.Track tr = highPlayer.getMedia().getTrack(i);
							if (tr.type == Media.Track.Type.Video)
							{
								Media.VideoTrack vtr = (Media.VideoTrack) tr;
								highTrackWidth = vtr.width;
								highTrackHeight = vtr.height;
								break;
							}
						}
					}
					// On this side the frame is grabbed before stop() is called, and the main URL
					// is the one played.
					Bitmap bm = highSurface.getBitmap();
					String tmpHighFileName = Base64.encodeToString("tmp_filename_high_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					if (bm != null)
					{
						UiHelper.saveBitmapToDir(bm, CameraEditActivity.this, tmpHighFileName);
						bm.recycle();
					}
					try
					{
						File sdCard = Utils.storageDir;
						sdCard.mkdirs();
						String path = sdCard.getAbsolutePath() + "/" + tmpHighFileName + ".jpg";
						File image = new File(path);
						Picasso.with(MKApp.visibleContext).invalidate(image);
					} catch (Exception e)
					{
					}
					if (highPlayer != null)
					{
						highPlayer.stop();
						errorTextHigh.setVisibility(View.GONE);
					}
					highPlaying = false;
				} else
				{
					highStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_pause));
					if (highPlayer != null)
					{
						Media media = new Media(MKApp.libVlc, Uri.parse(camera.buildUrl()));
						highPlayer.setMedia(media);
						media.release();
						highPlayer.play();
						highPlayer.setVolume(0);
					}
					highPlaying = true;
				}
			}
		});
	}

	/**
	 * Launches the editor. With create false, idx must be a stored camera index, otherwise
	 * onCreate finishes at once.
	 */
	public static void start(Context context, boolean create, int idx)
	{
		Intent i = new Intent(context, CameraEditActivity.class);
		i.putExtra(CAMERA_EXTRA_CREATE, create);
		i.putExtra(CAMERA_EXTRA_IDX, idx);
		context.startActivity(i);
	}

	private MediaPlayer lowPlayer = null;
	private TextureView lowSurface = null;
	/**
	 * The handlers use the looper of the thread that constructs the activity. They only post the
	 * debounced resize runnables built in bindPlayer.
	 */
	private final Handler lowHandler = new Handler();
	/**
	 * onStop removes these layout listeners from their frames when the fields are set.
	 */
	private View.OnLayoutChangeListener lowLayoutListener = null;
	private FrameLayout lowFrame = null;
	private MediaPlayer highPlayer = null;
	private TextureView highSurface = null;
	private final Handler highHandler = new Handler();
	private View.OnLayoutChangeListener highLayoutListener = null;
	private FrameLayout highFrame = null;

	/**
	 * Video dimensions last reported by each player's layout callback. They stay 0 until the first
	 * report.
	 */
	private int lowVideoHeight = 0;
	private int lowVideoWidth = 0;
	private int highVideoHeight = 0;
	private int highVideoWidth = 0;
	/**
	 * These are shared by both players and hold whatever the most recent callback reported, from
	 * either side.
	 */
	private int videoVisibleHeight = 0;
	private int videoVisibleWidth = 0;
	private int videoSarNum = 0;
	private int videoSarDen = 0;

	@Override
	public void onStart()
	{
		// Each player's video output is pointed at its TextureView. Binding the layout listener
		// waits until the surface texture becomes available.
		super.onStart();
		Log.d(LOG_TAG, "Attach");
		if (lowPlayer != null)
		{
			try
			{
				IVLCVout vlcVout = lowPlayer.getVLCVout();
				if (lowSurface != null)
				{
					vlcVout.setVideoView(lowSurface);
					lowSurface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
					{

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture arg0)
						{ }

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2)
						{
							Log.d(LOG_TAG, "Size changed");
						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0)
						{
							Log.d(LOG_TAG, "Destroyed");
							// Returning false tells TextureView not to release the SurfaceTexture
							// itself when it is destroyed.
							return false;
						}

						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2)
						{
							Log.d(LOG_TAG, "Available");
							// The low side passes the camera's preferred URL and the high side its
							// fallback URL.
							String preferredUrl = camera != null ? camera.getPreferredUrl() : null;
							bindPlayer(lowPlayer, preferredUrl, lowLayoutListener, lowHandler, lowFrame, lowSurface);
						}
					});
				}
			} catch (Exception ex)
			{
			}
		}
		if (highPlayer != null)
		{
			try
			{
				IVLCVout vlcVout = highPlayer.getVLCVout();
				if (highSurface != null)
				{
					vlcVout.setVideoView(highSurface);
					highSurface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
					{

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture arg0)
						{ }

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2)
						{
							Log.d(LOG_TAG, "Size changed");
						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0)
						{
							Log.d(LOG_TAG, "Destroyed");
							return false;
						}

						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2)
						{
							Log.d(LOG_TAG, "Available");
							String preferredUrl = camera != null ? camera.getFallbackUrl() : null;
							bindPlayer(highPlayer, preferredUrl, highLayoutListener, highHandler, highFrame, highSurface);
						}
					});
				}
			} catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Attaches the player's video output and keeps the surface sized. libVLC reports new video
	 * dimensions through the callback, and frame layout changes trigger a resize. Any exception is
	 * logged and binding stops.
	 */
	private void bindPlayer(final MediaPlayer player,
			String preferredUrl, View.OnLayoutChangeListener listener, final Handler handler, final FrameLayout frame, final TextureView surface)
	{
		try
		{
			UserSession userSession = UserSession.getInstance(this);
			player.getVLCVout().attachViews(new IVLCVout.OnNewVideoLayoutListener()
			{
				public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
				{
					// The low and high sides are told apart by comparing player references against
					// lowPlayer.
					if (player == lowPlayer)
					{
						lowVideoWidth = width;
						lowVideoHeight = height;
					} else
					{
						highVideoWidth = width;
						highVideoHeight = height;
					}
					videoVisibleWidth = visibleWidth;
					videoVisibleHeight = visibleHeight;
					videoSarNum = sarNum;
					videoSarDen = sarDen;
					sizeVideoSurface(player, surface, frame, width, height);
				}
			});
			if (camera != null)
			{
				// When no listener is supplied, a new one is created. Its runnable re-reads the
				// stored dimensions when it runs, not when it is built.
				frame.addOnLayoutChangeListener(listener != null ? listener
						: new View.OnLayoutChangeListener()
						{
							private final Runnable mRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									sizeVideoSurface(player, surface, frame,
											player == lowPlayer ? lowVideoWidth : highVideoWidth,
											player == lowPlayer ? lowVideoHeight : highVideoHeight);
								}
							};

							@Override
							public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
							{
								// The resize runs only when the frame's bounds actually move.
								// Removing the pending runnable before posting merges a burst of
								// layout passes into one resize.
								if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
								{
									handler.removeCallbacks(mRunnable);
									handler.post(mRunnable);
								}
							}
						});
				// Sizes the surface immediately with the dimensions known so far. Before the first
				// video callback these are 0.
				sizeVideoSurface(player, surface, frame, player == lowPlayer ? lowVideoWidth : highVideoWidth,
						player == lowPlayer ? lowVideoHeight : highVideoHeight);
			}
		} catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (lowLayoutListener != null)
		{
			// The stored listener is removed while its frame still exists, and the field is
			// cleared so a later stop does not remove it twice.
			lowFrame.removeOnLayoutChangeListener(lowLayoutListener);
			lowLayoutListener = null;
		}
		if (lowPlayer != null)
		{
			lowPlayer.stop();
			// The views are detached after stop, so the next onStart can set the video view and
			// attach again.
			lowPlayer.getVLCVout().detachViews();
			lowPlaying = false;
			ImageView lowStreamPlay = (ImageView) findViewById(R.id.play1);
			// The icon and flag are reset so the next tap starts the preview again, not stops it.
			lowStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_play));
		}
		if (highLayoutListener != null)
		{
			highFrame.removeOnLayoutChangeListener(highLayoutListener);
			highLayoutListener = null;
		}
		if (highPlayer != null)
		{
			highPlayer.stop();
			highPlayer.getVLCVout().detachViews();
			ImageView highStreamPlay = (ImageView) findViewById(R.id.play2);
			highStreamPlay.setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_play));
			highPlaying = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dialogs still showing are dismissed, because a dialog left open on a destroyed activity
		// leaks its window.
		if (cameraConfirmDialog != null && cameraConfirmDialog.isShowing())
		{
			cameraConfirmDialog.dismiss();
		}
		if (lowPlayer != null)
		{
			lowPlayer.stop();
			// Players are stopped and then released. Nothing in this activity uses them after this
			// point.
			lowPlayer.release();
		}
		if (highPlayer != null)
		{
			highPlayer.stop();
			highPlayer.release();
		}
		if (addressDialog != null && addressDialog.isShowing())
		{
			addressDialog.dismiss();
		}
	}

	/**
	 * Static, so the selected mode is shared by every instance of this activity. It picks the
	 * branch in applyAspectRatio.
	 */
	private static int aspectMode = 0;

	/**
	 * Sets the player's scale and aspect ratio for a w by h display area. Scale 0 lets libVLC fit
	 * the video to the window, and scale 1 shows it at native pixel size.
	 */
	private void applyAspectRatio(final MediaPlayer player, int w, int h)
	{
		switch (aspectMode)
		{
			case 0:
				player.setAspectRatio(null);
				player.setScale(0);
				break;
			case 1:
			case 2:
			{
				final Media.VideoTrack tr = player.getCurrentVideoTrack();
				// Modes 1 and 2 need the current video track. Nothing changes when none is
				// available yet.
				if (tr == null)
				{
					return;
				}
				boolean isRotated = false;
				// Orientation values 5 and 6 are treated as rotated, which swaps the track's width
				// and height.
				if (tr.orientation == 5 || tr.orientation == 6)
				{
					isRotated = true;
				}
				if (aspectMode == 1)
				{
					int vw = tr.width;
					int vh = tr.height;
					if (isRotated)
					{
						vw = tr.height;
						vh = tr.width;
					}
					// Integer arithmetic runs before the result becomes a float. For example,
					// width 720 with a 4:3 sample ratio gives 720*4/3 = 960, and a 1:1 ratio
					// leaves 720 unchanged.
					float videoWidth = tr.sarNum != tr.sarDen ? vw * tr.sarNum / tr.sarDen : vw;
					float videoHeight = vh;
					float screenWidth = w;
					float screenHeight = h;
					// The scale covers the area without leaving bars. A 320x180 area (1.78)
					// against a 1920x1080 video (1.78) takes the first branch, so 320/1920 ≈
					// 0.167.
					player.setScale(screenWidth / screenHeight >= videoWidth / videoHeight
							? screenWidth / videoWidth : screenHeight / videoHeight);
					player.setAspectRatio(null);
					break;
				}
				player.setScale(0);
				// Mode 2 forces the display area's own ratio onto the video, with the two numbers
				// reversed when the track is rotated.
				player.setAspectRatio(isRotated ? h + ":" + w : w + ":" + h);
				break;
			}
			case 3:
				// Modes 3 and 4 force a fixed ratio string with fit scaling.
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
			default:
				break;
		}
	}

	/**
	 * Sizes the preview to a fixed 100dp-high, 16:9 box. With 2 pixels per dp, height is 200 and
	 * width is (int)(200*16/9.0) = 355. The box ignores the video's own dimensions.
	 */
	private void sizeVideoSurface(MediaPlayer player, TextureView surface, FrameLayout frame, int videoWidth, int videoHeight)
	{
		int height = Utils.dpToPx(this, 100);
		int width = (int) ((height * 16) / 9.0);
		// A zero product means the dp conversion gave 0 pixels. Nothing is sized in that case.
		if (width * height == 0)
		{
			Log.e(LOG_TAG, "Invalid surface size");
			return;
		}
		// libVLC is told the window size before the views are laid out, so its output matches the
		// box.
		player.getVLCVout().setWindowSize(width, height);
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		// While either video dimension is still 0, the surface fills its frame, the frame takes
		// the fixed box size and the aspect mode is applied.
		if (videoWidth * videoHeight == 0)
		{
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			surface.setLayoutParams(lp);
			lp = frame.getLayoutParams();
			lp.width = width;
			lp.height = height;
			frame.setLayoutParams(lp);
			applyAspectRatio(player, width, height);
			return;
		} else
		{
			// Once both video dimensions are non-zero, the sizes applied earlier are left
			// unchanged.
			return;
		}
	}

	/**
	 * These fields point at the fields of the most recently built address dialog.
	 * createAddressView rebinds them on every build.
	 */
	private EditText urlEdit;
	private EditText urlComposeEdit;
	private EditText portEdit;
	private EditText userEdit;
	private EditText passEdit;
	private TextView urlLowView;
	private TextView urlHighView;
	private Dialog cameraConfirmDialog;
	private Dialog addressDialog;
	/**
	 * true means the address is composed from URL, port, user and password. false means the raw
	 * URL field is used.
	 */
	private boolean lowCompose = true;
	private boolean highCompose = true;
	private int cameraIndex = -1;
	private String lowUrlText = "";
	private String lowComposeUrlText = "";
	private String lowPortText = "";
	private String lowUserText = "";
	private String lowPassText = "";
	private String highUrlText = "";
	private String highComposeUrlText = "";
	private String highPortText = "";
	private String highUserText = "";
	private String highPassText = "";
	private String originalMediaUri = "";
	private String originalName = "";
	private String originalNotes = "";
	private String originalHighUrl = "";
	private String originalLowUrl = "";
	/**
	 * true until a new camera is first saved. It picks which saveCamera branch runs.
	 */
	private boolean creating;
	private CameraSource camera;
	/**
	 * True while the matching preview has been started by its play button.
	 */
	private boolean lowPlaying = false;
	private boolean highPlaying = false;
	private TextView errorTextLow;
	private TextView errorTextHigh;
	private int lowTrackWidth = 0;
	private int lowTrackHeight = 0;
	private int highTrackWidth = 0;
	private int highTrackHeight = 0;

	/**
	 * true shows only the raw URL field and its underline. false shows the composed fields with
	 * their titles and underlines.
	 */
	private void setUrlFieldsVisibility(boolean useRawUrl, View addressView)
	{
		addressView.findViewById(R.id.title_url).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.title_port).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.title_user).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.title_pass).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.url_underline).setVisibility(useRawUrl ? View.VISIBLE : View.GONE);
		addressView.findViewById(R.id.url_compose_underline).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.port_underline).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.login_underline).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		addressView.findViewById(R.id.pass_underline).setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		urlEdit.setVisibility(useRawUrl ? View.VISIBLE : View.GONE);
		urlComposeEdit.setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		portEdit.setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		userEdit.setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
		passEdit.setVisibility(useRawUrl ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds the address editor for one side from that side's text fields and compose flag. On
	 * confirm it writes the trimmed values back and rebuilds camera.
	 */
	private View createAddressView(final boolean low)
	{
		final View addressView;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addressView = inflater.inflate(R.layout.camera_address_dialog, null);
		Button confirmButton = (Button) addressView.findViewById(R.id.confirmButton);
		Button close = (Button) addressView.findViewById(R.id.cancelButton);
		final RectangleCheckbox composeCheckBox = (RectangleCheckbox) addressView.findViewById(R.id.check_compose);
		urlEdit = (EditText) addressView.findViewById(R.id.url);
		urlComposeEdit = (EditText) addressView.findViewById(R.id.url_compose);
		portEdit = (EditText) addressView.findViewById(R.id.port);
		userEdit = (EditText) addressView.findViewById(R.id.user);
		passEdit = (EditText) addressView.findViewById(R.id.pass);
		// A checked box means raw URL mode. Toggling it switches which fields are visible and
		// enabled.
		composeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				if (!isChecked)
				{
					setUrlFieldsVisibility(false, addressView);
					urlEdit.setEnabled(false);
					urlComposeEdit.setEnabled(true);
					portEdit.setEnabled(true);
					userEdit.setEnabled(true);
					passEdit.setEnabled(true);
				} else
				{
					setUrlFieldsVisibility(true, addressView);
					urlEdit.setEnabled(true);
					urlComposeEdit.setEnabled(false);
					portEdit.setEnabled(false);
					userEdit.setEnabled(false);
					passEdit.setEnabled(false);
				}
			}
		});
		// The mode is applied directly here because the setChecked call below does not fire the
		// listener when the box already has the requested state.
		if (low)
		{
			urlEdit.setText(lowUrlText);
			urlComposeEdit.setText(lowComposeUrlText);
			portEdit.setText(lowPortText);
			userEdit.setText(lowUserText);
			passEdit.setText(lowPassText);
			if (lowCompose)
			{
				setUrlFieldsVisibility(false, addressView);
				urlEdit.setEnabled(false);
				urlComposeEdit.setEnabled(true);
				portEdit.setEnabled(true);
				userEdit.setEnabled(true);
				passEdit.setEnabled(true);
			} else
			{
				setUrlFieldsVisibility(true, addressView);
				urlEdit.setEnabled(true);
				urlComposeEdit.setEnabled(false);
				portEdit.setEnabled(false);
				userEdit.setEnabled(false);
				passEdit.setEnabled(false);
			}
		} else
		{
			urlEdit.setText(highUrlText);
			urlComposeEdit.setText(highComposeUrlText);
			portEdit.setText(highPortText);
			userEdit.setText(highUserText);
			passEdit.setText(highPassText);
			if (highCompose)
			{
				setUrlFieldsVisibility(false, addressView);
				urlEdit.setEnabled(false);
				urlComposeEdit.setEnabled(true);
				portEdit.setEnabled(true);
				userEdit.setEnabled(true);
				passEdit.setEnabled(true);
			} else
			{
				setUrlFieldsVisibility(true, addressView);
				urlEdit.setEnabled(true);
				urlComposeEdit.setEnabled(false);
				portEdit.setEnabled(false);
				userEdit.setEnabled(false);
				passEdit.setEnabled(false);
			}
		}
		// The checkbox state is the inverse of the compose flag, matching the confirm handler's
		// !isChecked.
		if (low)
		{
			if (lowCompose)
			{
				composeCheckBox.setChecked(false);
			} else
			{
				composeCheckBox.setChecked(true);
			}
		} else
		{
			if (highCompose)
			{
				composeCheckBox.setChecked(false);
			} else
			{
				composeCheckBox.setChecked(true);
			}
		}
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (low)
				{
					// Values are trimmed, so an address made only of spaces is stored as empty.
					lowUrlText = urlEdit.getEditableText().toString().trim();
					lowComposeUrlText = urlComposeEdit.getEditableText().toString().trim();
					lowPortText = portEdit.getEditableText().toString().trim();
					lowUserText = userEdit.getEditableText().toString().trim();
					lowPassText = passEdit.getEditableText().toString().trim();
					lowCompose = !composeCheckBox.isChecked();
					// Confirm rebuilds camera with its label and notes kept, only to refresh the
					// displayed URL. The label and notes are read from the screen at save time
					// instead.
					camera = new CameraSource(camera.label, lowUrlText, highUrlText,
							lowComposeUrlText, lowPortText, lowUserText, lowPassText,
							highComposeUrlText, highPortText, highUserText, highPassText, camera.description,
							lowCompose, highCompose, lowTrackWidth, lowTrackHeight, highTrackWidth, highTrackHeight);
					// Only the edited side's summary text is refreshed. The other side's text
					// fields were passed through unchanged.
					urlLowView.setText(camera.buildAltUrl());
				} else
				{
					highUrlText = urlEdit.getEditableText().toString().trim();
					highComposeUrlText = urlComposeEdit.getEditableText().toString().trim();
					highPortText = portEdit.getEditableText().toString().trim();
					highUserText = userEdit.getEditableText().toString().trim();
					highPassText = passEdit.getEditableText().toString().trim();
					highCompose = !composeCheckBox.isChecked();
					camera = new CameraSource(camera.label, lowUrlText, highUrlText,
							lowComposeUrlText, lowPortText, lowUserText, lowPassText,
							highComposeUrlText, highPortText, highUserText, highPassText, camera.description,
							lowCompose, highCompose, lowTrackWidth, lowTrackHeight, highTrackWidth, highTrackHeight);
					urlHighView.setText(camera.buildUrl());
				}
				// Both masks are recomputed from the current passwords, even though only one side
				// was edited.
				if (highPassText != null && !highPassText.equals(""))
				{
					urlHighView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else
				{
					urlHighView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
				}
				if (lowPassText != null && !lowPassText.equals(""))
				{
					urlLowView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else
				{
					urlLowView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
				}
				addressDialog.dismiss();
			}
		});
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addressDialog.dismiss();
			}
		});
		return addressView;
	}

	/**
	 * Builds a fresh address dialog for one side. It wraps content on small screens and uses two
	 * thirds of the display elsewhere.
	 */
	private void buildAddressDialog(boolean isLow)
	{
		addressDialog = new Dialog(CameraEditActivity.this);
		// requestFeature has to come before setContentView, or the window rejects it.
		addressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		addressDialog.setCanceledOnTouchOutside(true);
		addressDialog.setContentView(createAddressView(isLow));
		addressDialog.setCancelable(true);
		addressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		addressDialog.getWindow().setGravity(Gravity.CENTER);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (!ScreenUtils.isSmallScreen())
		{
			// For example, a 1080x1920 display gives a 720x1280 dialog.
			addressDialog.getWindow().setLayout(width * 2 / 3, height * 2 / 3);
		}
		WindowManager.LayoutParams lp = addressDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		addressDialog.getWindow().setAttributes(lp);
		addressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A transparent window background lets the inflated layout supply its own look over the
		// 0.7 dim.
		addressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	private void showAddressDialog(boolean low)
	{
		// Any open dialog is dismissed first, so only one exists while the edit-field fields are
		// rebound to the new one.
		if (addressDialog != null && addressDialog.isShowing())
		{
			addressDialog.dismiss();
		}
		buildAddressDialog(low);
		addressDialog.show();
	}

	/**
	 * Mode 0 confirms deletion of the current camera, and any other mode asks whether to save
	 * before leaving.
	 */
	protected View createConfirmView(final int mode)
	{
		final View confirmView;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		confirmView = inflater.inflate(R.layout.user_confirmation_dialog, null);
		Button confirmButton = (Button) confirmView.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) confirmView.findViewById(R.id.cancelButton);
		TextView title = (TextView) confirmView.findViewById(R.id.title);
		TextView message = (TextView) confirmView.findViewById(R.id.text);
		title.setText(R.string.camera_list);
		if (mode == 0)
		{
			message.setText(R.string.camera_delete_msg);
		} else
		{
			message.setText(R.string.save_question);
		}
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				UserSession userSession = UserSession.getInstance(CameraEditActivity.this);
				if (mode == 0)
				{
					// Links and the camera entry are both removed by label, links first.
					userSession.removeLinksForCamera(camera.label);
					userSession.removeCamera(camera.label);
					// Each camera's image is a JPEG named with the Base64 of its label, with no
					// padding or line wrap.
					final String fileName = Base64.encodeToString(camera.label.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
					File sdCard = Utils.storageDir;
					sdCard.mkdirs();
					String path = sdCard.getAbsolutePath() + "/" + fileName + ".jpg";
					File image = new File(path);
					image.delete();
					try {
						Picasso.with(MKApp.visibleContext).invalidate(image);
					}
					catch (Exception e)
					{
						
					}
					finish();
				} else
				{
					// saved is cleared first, because saveCamera sets it only on success. If the
					// save is refused, the flag stays false and the screen remains.
					saved = false;
					saveCamera();
					if (saved)
					{
						finish();
					} else
					{
						cameraConfirmDialog.dismiss();
					}
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel only closes the delete prompt. For the save prompt it leaves and discards
				// the edits.
				if (mode == 0)
				{
					cameraConfirmDialog.dismiss();
				} else
				{
					finish();
				}
			}
		});
		return confirmView;
	}

	/**
	 * Replaces any showing confirmation with a new one in the given mode. Callers show it.
	 */
	private void createConfirmDialog(int mode)
	{
		if (cameraConfirmDialog != null && cameraConfirmDialog.isShowing())
		{
			cameraConfirmDialog.dismiss();
		}
		cameraConfirmDialog = new Dialog(CameraEditActivity.this);
		cameraConfirmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		cameraConfirmDialog.setCanceledOnTouchOutside(true);
		cameraConfirmDialog.setContentView(createConfirmView(mode));
		// This is applied after the outside-touch setting and turns cancellation off, so neither
		// back nor an outside tap closes the dialog, only its buttons.
		cameraConfirmDialog.setCancelable(false);
		cameraConfirmDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		cameraConfirmDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = cameraConfirmDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		cameraConfirmDialog.getWindow().setAttributes(lp);
		cameraConfirmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		cameraConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	@Override
	public void onBackPressed()
	{
		EditText nameField = (EditText) findViewById(R.id.edittext_camera);
		EditText notesField = (EditText) findViewById(R.id.edittext_notes);
		String name = nameField.getEditableText().toString().trim();
		String notes = notesField.getEditableText().toString().trim();
		// The entry is rebuilt from the screen's name and notes plus the current text fields, so
		// it can be compared by its built URLs.
		CameraSource edited = new CameraSource(name, lowUrlText, highUrlText, lowComposeUrlText, lowPortText,
				lowUserText, lowPassText, highComposeUrlText, highPortText, highUserText, highPassText, notes, lowCompose, highCompose, lowTrackWidth, lowTrackHeight, highTrackWidth, highTrackHeight);
		// Only name, notes and the two built URLs are compared. A change to the track values alone
		// does not prompt.
		if (originalName.equals(name) &&
				originalNotes.equals(notes) &&
				originalLowUrl.equals(edited.buildAltUrl()) &&
				originalHighUrl.equals(edited.buildUrl()))
		{
			Log.d(LOG_TAG, "Nothing to save");
			finish();
		} else
		{
			Log.d(LOG_TAG, "Promt save");
			// Mode 1 asks whether to save. Confirm saves and finishes, or stays when the save is
			// refused, and Cancel finishes without saving.
			createConfirmDialog(1);
			if (cameraConfirmDialog != null && !cameraConfirmDialog.isShowing())
			{
				cameraConfirmDialog.show();
			}
		}
	}

	/**
	 * Set true by a successful saveCamera. The save prompt reads it to decide whether to finish.
	 */
	private boolean saved;

	/**
	 * Validates and stores the entry built from the screen and text fields. On refusal it only
	 * shows a message and leaves saved unchanged.
	 */
	private void saveCamera()
	{
		UserSession userSession = UserSession.getInstance(this);
		Button save = (Button) findViewById(R.id.button1);
		Button links = (Button) findViewById(R.id.button2);
		Button delete = (Button) findViewById(R.id.button3);
		EditText cameraLabel = (EditText) findViewById(R.id.edittext_camera);
		EditText cameraNotes = (EditText) findViewById(R.id.edittext_notes);
		if (creating)
		{
			Log.d(LOG_TAG, "Create new camera");
			String label = cameraLabel.getEditableText().toString().trim();
			String notes = cameraNotes.getEditableText().toString().trim();
			CameraSource camera = new CameraSource(label, lowUrlText, highUrlText,
					lowComposeUrlText, lowPortText, lowUserText, lowPassText, highComposeUrlText, highPortText, highUserText, highPassText, notes, lowCompose, highCompose, lowTrackWidth, lowTrackHeight, highTrackWidth, highTrackHeight);
			String lowUrl = camera.buildAltUrl();
			String highUrl = camera.buildUrl();
			if (label.equals("") || (lowUrl.equals("rtsp://") && highUrl.equals("rtsp://")))
			{
				Utils.showMessageById(CameraEditActivity.this, R.string.error_msg_camera);
			} else
			{
				// In create mode any existing label is a duplicate.
				if (userSession.hasCamera(label))
				{
					Utils.showMessageById(CameraEditActivity.this, R.string.error_msg_exist);
				} else
				{
					final String fileName = Base64.encodeToString(label.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
					File sdCard = Utils.storageDir;
					sdCard.mkdirs();
					String path = sdCard.getAbsolutePath() + "/" + fileName + ".jpg";
					File image = new File(path);
					// Any image already stored under this label is removed, so a leftover file is
					// not shown for the new camera.
					image.delete();
					try {
						Picasso.with(MKApp.visibleContext).invalidate(image);
					}
					catch (Exception e)
					{
						
					}
					String tmpLowFileName = Base64.encodeToString("tmp_filename_low_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					String tmpHighFileName = Base64.encodeToString("tmp_filename_high_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					final File lowTmp = new File(sdCard.getAbsolutePath() + "/" + tmpLowFileName + ".jpg");
					final File highTmp = new File(sdCard.getAbsolutePath() + "/" + tmpHighFileName + ".jpg");
					try
					{
						// The low snapshot wins when both exist. Copy failures are ignored, which
						// leaves the camera without an image.
						if (lowTmp.exists())
						{
							FileUtils.copyFile(lowTmp, image);
						} else if (highTmp.exists())
						{
							FileUtils.copyFile(highTmp, image);
						}
					} catch (Exception e)
					{
					}
					this.camera = camera;
					// The session's returned index is kept, so later saves in this visit update
					// the same entry through setCamera.
					cameraIndex = userSession.addCamera(camera);
					// The screen switches to edit mode, with a fresh snapshot and the links and
					// delete buttons shown again.
					creating = false;
					originalMediaUri = camera.getPreferredUrl();
					originalName = camera.label;
					originalNotes = camera.description;
					originalHighUrl = camera.buildUrl();
					originalLowUrl = camera.buildAltUrl();
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) save.getLayoutParams();
					links.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
					lp.leftMargin = 0;
					// The save button gets back a right margin now that the other buttons sit
					// beside it. LayoutParams margins are in pixels.
					lp.rightMargin = 8;
					save.setText(R.string.camera_save);
					saved = true;
				}
			}
		} else
		{
			Log.d(LOG_TAG, "Save connection");
			String label = cameraLabel.getEditableText().toString().trim();
			String notes = cameraNotes.getEditableText().toString().trim();
			CameraSource camera = new CameraSource(label, lowUrlText, highUrlText, lowComposeUrlText, lowPortText,
					lowUserText, lowPassText, highComposeUrlText, highPortText, highUserText, highPassText,
					notes, lowCompose, highCompose, lowTrackWidth, lowTrackHeight, highTrackWidth, highTrackHeight);
			String lowUrl = camera.buildAltUrl();
			String highUrl = camera.buildUrl();
			File sdCard = Utils.storageDir;
			String fileName = Base64.encodeToString(label.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
			sdCard.mkdirs();
			// This image path is built from the new label, so a rename moves the old image onto it
			// below.
			File image = new File(sdCard.getAbsolutePath() + "/" + fileName + ".jpg");
			if (label.equals("") || (lowUrl.equals("rtsp://") && highUrl.equals("rtsp://")))
			{
				Utils.showMessageById(CameraEditActivity.this, R.string.error_msg_camera);
			} else
			{
				// The camera's own original label is not a duplicate, so an unchanged name passes.
				if (userSession.hasCamera(label) && !originalName.equals(label))
				{
					Utils.showMessageById(CameraEditActivity.this, R.string.error_msg_exist);
				} else
				{
					if (!originalName.equals(camera.label))
					{
						fileName = Base64.encodeToString(originalName.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
						sdCard.mkdirs();
						File deleteImage = new File(sdCard.getAbsolutePath() + "/" + fileName + ".jpg");
						try
						{
							// Copy and delete share one try block. If the copy throws, the old
							// image is kept.
							FileUtils.copyFile(deleteImage, image);
							deleteImage.delete();
						} catch (Exception e)
						{
						}
						try
						{
							Picasso.with(MKApp.visibleContext).invalidate(deleteImage);
						}
						catch (Exception e)
						{
							
						}
						// Links follow the rename, and originalName is updated so a second save
						// does not repeat it.
						userSession.renameLinks(originalName, camera.label);
						originalName = camera.label;
					}
					// A different preferred URL makes the stored image stale, so it is deleted and
					// its cache entry dropped.
					if (!originalMediaUri.equals(camera.getPreferredUrl()))
					{
						image.delete();
						try {
							Picasso.with(MKApp.visibleContext).invalidate(image);
						}
						catch (Exception e)
						{
							
						}
					}
					String tmpLowFileName = Base64.encodeToString("tmp_filename_low_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					String tmpHighFileName = Base64.encodeToString("tmp_filename_high_preview".getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
					final File lowTmp = new File(sdCard.getAbsolutePath() + "/" + tmpLowFileName + ".jpg");
					final File highTmp = new File(sdCard.getAbsolutePath() + "/" + tmpHighFileName + ".jpg");
					try
					{
						// A snapshot captured during this visit then replaces the image, with low
						// preferred over high.
						if (lowTmp.exists())
						{
							FileUtils.copyFile(lowTmp, image);
						} else if (highTmp.exists())
						{
							FileUtils.copyFile(highTmp, image);
						}
					} catch (Exception e)
					{
					}
					boolean lowChanged = !camera.buildAltUrl().equals(originalLowUrl);
					boolean highChanged = !camera.buildUrl().equals(originalHighUrl);
					this.camera = camera;
					originalMediaUri = camera.getPreferredUrl();
					// The entry is written back at the position this activity was opened with or
					// received from addCamera.
					userSession.setCamera(camera, cameraIndex);
					String url = camera.getPreferredUrl();
					// The players get the new addresses as media but are not started. The low
					// player takes the preferred URL and the high player the fallback.
					if (url != null && !url.equals(""))
					{
						Media media = new Media(MKApp.libVlc, Uri.parse(url));
						lowPlayer.setMedia(media);
						media.release();
					}
					url = camera.getFallbackUrl();
					if (url != null && !url.equals(""))
					{
						Media media = new Media(MKApp.libVlc, Uri.parse(url));
						highPlayer.setMedia(media);
						media.release();
					}
					Utils.showMessageById(CameraEditActivity.this, R.string.camera_saved);
					// The snapshot is refreshed, so onBackPressed no longer prompts for these
					// saved values.
					originalNotes = camera.description;
					originalHighUrl = camera.buildUrl();
					originalLowUrl = camera.buildAltUrl();
					saved = true;
				}
			}
		}
	}
}
