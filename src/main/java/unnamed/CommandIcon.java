/*
 * Pairs a command code with a subcommand and a name, and maps the command code alone to a large
 * icon drawable. Several codes share an icon (3 and 51, 1 and 42, 49 and 52, 50 and 53). Any code
 * not listed returns -1, so callers must check for -1 before using the result as a resource id.
 */
package unnamed;

import com.braranix.android.mobile_keyboard.R;

public class CommandIcon {
    public int command;
    public int subcommand;
    public String name;

    public int getIconRes() {
        switch (command) {
            case 11:
                return R.drawable.ic_reset_fire_big;
            case 10:
                return R.drawable.ic_getsignal_big;
            case 1:
                return R.drawable.ic_get_panelstate_big;
            case 3:
            case 51:
                return R.drawable.ic_arm_unconditional_big;
            case 22:
                return R.drawable.ic_getphoto_big;
            case 18:
                return R.drawable.ic_update_firmware_big;
            case 42:
                return R.drawable.ic_get_panelstate_big;
            case 44:
                return R.drawable.ic_output_off_big;
            case 43:
                return R.drawable.ic_output_on_big;
            case 49:
            case 52:
                return R.drawable.ic_arm_big;
            case 50:
            case 53:
                return R.drawable.ic_disarmcmd_big;
            case 54:
                return R.drawable.ic_sosbtn_big;
            case 55:
                return R.drawable.ic_stayhome_big;
            case 56:
                return R.drawable.ic_get_outputs_state_big;
        }
        return -1;
    }
}
