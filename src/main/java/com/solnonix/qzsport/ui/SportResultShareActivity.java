/*
 * Hosts a SportResultShareFragment in the common container layout and forwards the creation bundle
 * to it as arguments.
 */
package com.solnonix.qzsport.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.fragments.SportResultShareFragment;

public class SportResultShareActivity extends BaseActivity{

    private SportResultShareFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // 构造Fragment并放入容器
        if (mFragment == null) {
            mFragment = new SportResultShareFragment();
        }
        // savedInstanceState is null on first launch, so the fragment then gets null arguments.
        mFragment.setArguments(savedInstanceState);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // The isAdded check keeps the same fragment instance from being committed twice.
        if (!mFragment.isAdded()) {
            ft.replace(R.id.fragment_container, mFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
