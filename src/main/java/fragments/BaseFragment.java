package fragments;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import base.BaseActivity;

/**
 * Base of the app's classic (non-Compose) fragments.
 */
public abstract class BaseFragment extends Fragment {

    /** The hosting activity as the app's base activity; null while the fragment is detached. */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /** The hosting activity as the app's base activity; throws while the fragment is detached. */
    public BaseActivity requireBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    /** A short toast with the given message. */
    protected void showToast(int messageId) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
