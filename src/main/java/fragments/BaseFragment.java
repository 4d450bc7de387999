package fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's classic (non-Compose) fragments.
 */
public abstract class BaseFragment extends Fragment {
}
