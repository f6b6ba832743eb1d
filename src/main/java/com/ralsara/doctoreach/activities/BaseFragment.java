package com.ralsara.doctoreach.activities;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
}
