/*
 * Overlay for one panel with four fixed quick-command slots and a More button. On creation it
 * loads the panel state through Utils.fillSessionPanel, keeps only the commands coded 52 to 55,
 * and binds each one to its slot. Tapping a slot swaps this fragment for a CommandExecFragment
 * that gets the panel id, that command and the panel's outputs. More opens the panel details
 * screen. A tap on the backdrop removes the view.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

public class QuickCommandFragment extends Fragment {

  private RelativeLayout quickMenuLayout;
  private RelativeLayout inSecureLayout;
  private RelativeLayout stayHomeLayout;
  private RelativeLayout disarmLayout;
  private RelativeLayout sosLayout;
  private RelativeLayout moreLayout;

  private TextView inSecureText;
  private TextView stayHomeText;
  private TextView disarmText;
  private TextView sosText;

  private ProgressBar progressBar;

  /**
   * panelId, sessionType and config are set only by newInstance, and onCreateView passes them to
   * the loader.
   */
  private int panelId;
  private int sessionType;
  private FilterData config;

  /**
   * Replaced by the loaded state's outputs; each bound slot passes this list to
   * CommandExecFragment.
   */
  private ArrayList<OutputEntry> outputs = new ArrayList<>();
  /**
   * Cleared and refilled on each successful load, and holds only commands 52 to 55.
   */
  private ArrayList<CommandIcon> commands = new ArrayList<>();

  public QuickCommandFragment() {}

  public static QuickCommandFragment newInstance(int panelId, int sessionType, FilterData config) {
    QuickCommandFragment f = new QuickCommandFragment();

    f.panelId = panelId;
    f.sessionType = sessionType;
    f.config = config;

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_quick_command, container, false);

    quickMenuLayout = (RelativeLayout) v.findViewById(R.id.quick_menu_layout);

    inSecureLayout = (RelativeLayout) v.findViewById(R.id.in_secure_cmd_layout);
    stayHomeLayout = (RelativeLayout) v.findViewById(R.id.stay_home_cmd_layout);
    disarmLayout = (RelativeLayout) v.findViewById(R.id.disarm_cmd_layout);
    sosLayout = (RelativeLayout) v.findViewById(R.id.sos_cmd_layout);
    moreLayout = (RelativeLayout) v.findViewById(R.id.more_cmd_layout);
    progressBar = (ProgressBar) v.findViewById(R.id.progress_get_quick_cmd);

    progressBar.getIndeterminateDrawable().setColorFilter(Utils.getProgressColor(getContext()), PorterDuff.Mode.SRC_ATOP);

    inSecureText = (TextView) v.findViewById(R.id.in_secure_cmd_text);
    stayHomeText = (TextView) v.findViewById(R.id.stay_home_cmd_text);
    disarmText = (TextView) v.findViewById(R.id.disarm_cmd_text);
    sosText = (TextView) v.findViewById(R.id.sos_cmd_text);

    // A tap on the backdrop removes the inflated view from the container directly.
    quickMenuLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        container.removeView(v);
      }
    });

    final UserSession session = UserSession.getInstance(getContext());

    // The spinner stays visible until either callback hides it.
    progressBar.setVisibility(View.VISIBLE);

    moreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PanelDetailsActivity.start(getContext(), panelId, 0);
        // Reuses the backdrop's click handler to close the overlay after the activity has been
        // started.
        quickMenuLayout.callOnClick();
      }
    });


    Utils.fillSessionPanel(session, panelId, sessionType, config, getContext(), new OperationCallback() {

      @Override
      public void onSuccess(DeviceState state) {
        // outputs is assigned before refreshCommands runs, so each slot is bound with the newly
        // loaded list.
        outputs = state.outputs;
        commands.clear();

        progressBar.setVisibility(View.GONE);

        // With a null or empty command list, no slot is bound and the More button's visibility is
        // left unchanged.
        if (state.commands != null && state.commands.size() > 0) {
          // Keep only the quick commands: in-secure (52), disarm (53), SOS (54), stay home (55)
          for (int i = 0; i < state.commands.size(); i++) {
            int cmd = state.commands.get(i).command;
            if (cmd == 52 || cmd == 55 || cmd == 53 || cmd == 54) {
              commands.add(state.commands.get(i));
            }
          }
          refreshCommands();
          // Each matching entry counts, duplicates included. Example: only 52 and 53 present gives
          // 2, which is under 4, so More is shown.
          if (commands.size()<4) {
            moreLayout.setVisibility(View.VISIBLE);
          }
        }
      }

      @Override
      public void onError(String code, String message) {
        // On error the spinner is hidden and a message is shown; no slot is bound.
        progressBar.setVisibility(View.GONE);
        Utils.showMessageById(getContext(), R.string.object_error);
      }

    });

    return v;
  }


  /**
   * Each code maps to one fixed slot. A repeated code binds the same slot again, and the later
   * entry's name and listener replace the earlier ones.
   */
  private void refreshCommands() {
    for (int i=0; i<commands.size(); i++) {
      final CommandIcon icon = commands.get(i);
      int command = icon.command;

      if (command == 52) {
        bindCommand(inSecureLayout, inSecureText, icon, outputs);
      }

      if (command == 55) {
        bindCommand(stayHomeLayout, stayHomeText, icon, outputs);
      }

      if (command == 53) {
        bindCommand(disarmLayout, disarmText, icon, outputs);
      }

      if (command == 54) {
        bindCommand(sosLayout, sosText, icon, outputs);
      }
    }
  }

  /**
   * Shows the slot and its command name. A tap removes this fragment and adds a
   * CommandExecFragment into touch_layout in one transaction on the back stack, so Back reverses
   * it.
   */
  private void bindCommand(RelativeLayout ll, TextView tv, final CommandIcon icon, final ArrayList<OutputEntry> entries) {
    ll.setVisibility(View.VISIBLE);

    tv.setText(icon.name);

    ll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(QuickCommandFragment.this)
            .add(R.id.touch_layout, CommandExecFragment.newInstance(panelId, icon, entries))
            .addToBackStack(null).commit();
      }
    });
  }

}
