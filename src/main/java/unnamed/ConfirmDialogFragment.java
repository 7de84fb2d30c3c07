/*
 * Shows a title and a message with confirm and cancel buttons. The choice goes to a
 * ProgressCallback, and the fragment then removes itself with a fragment transaction. The title,
 * message and callback id are kept both in fields and in the arguments Bundle, and onCreate reads
 * them back from the arguments. The listener lives only in a field. Without a listener the screen
 * is a notice: confirm reads OK and cancel is hidden.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;

public class ConfirmDialogFragment extends Fragment
{
    private String title;
    private String message;
    /**
     * Handed to onConfirmed so one callback can tell several dialogs apart. onCancelled gets no
     * id.
     */
    private int callbackId;
    /**
     * May be null; then neither onConfirmed nor onCancelled is called.
     */
    private ProgressCallback confirmListener;

    public static ConfirmDialogFragment newInstance(
            String title, String message, ProgressCallback progressCallback, int callbackId)
    {
        ConfirmDialogFragment args = new ConfirmDialogFragment();
        args.title = title;
        args.message = message;
        args.confirmListener = progressCallback;
        args.callbackId = callbackId;
        // The framework keeps fragment arguments with the fragment, so these three values are the
        // ones onCreate reads back.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("callbackId", callbackId);
        args.setArguments(bundle);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Overwrites the fields set in newInstance with the same values taken from the arguments.
        title = getArguments().getString("title");
        message = getArguments().getString("message");
        callbackId = getArguments().getInt("callbackId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.user_confirm_dialog, container, false);

        ((TextView)rootView.findViewById(R.id.title)).setText(title);
        ((TextView)rootView.findViewById(R.id.text)).setText(message);

        rootView.findViewById(R.id.confirmButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The listener is called before the fragment is removed.
                        if (confirmListener != null)
                        {
                            confirmListener.onConfirmed(callbackId);
                        }

                        dismissSelf();
                    }
                }
        );

        rootView.findViewById(R.id.cancelButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (confirmListener != null)
                        {
                            // Cancel calls onCancelled rather than onConfirmed.
                            confirmListener.onCancelled();
                        }

                        dismissSelf();
                    }
                }
        );

        // support case when message is just information (with OK on the button)
        if (confirmListener == null)
        {
            ((Button)rootView.findViewById(R.id.confirmButton)).setText("OK");
            (rootView.findViewById(R.id.cancelButton)).setVisibility(View.GONE);
        }

        return rootView;
    }

    private void dismissSelf()
    {
        // commit() runs the removal later, not at once, so the view stays briefly after the
        // callback returns.
        getActivity()
                .getSupportFragmentManager().beginTransaction()
                .remove(this)
                .commit();
    }
}
