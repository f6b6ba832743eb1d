package com.ralsara.doctoreach.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.ViewsUtils;

/**
 * Launcher. Shows the guide pages until they have been seen once, then routes by the session.
 */
public class ViewPagerGuideActivity extends BaseActivity implements View.OnClickListener {
    private static final String[] PAGE_TEXTS = {"扫码建档", "远程会诊", "双向转诊"};
    private static final int[] PAGE_COLORS = {0xFF2D9CDB, 0xFF27AE60, 0xFFF2994A};

    private ViewPager viewPager;
    private View btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getSessionManager().isGuide()) {
            ViewsUtils.jumpMainJudgement(this, null, getSessionManager());
            finish();
            return;
        }
        setContentView(R.layout.activity_guide);
        findViews();
        setupViews();
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        btnStart = findViewById(R.id.btn_start);
    }

    private void setupViews() {
        btnStart.setOnClickListener(this);
        viewPager.setAdapter(new GuideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                btnStart.setVisibility(position == PAGE_TEXTS.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                getSessionManager().setKeyIsGuide(false);
                ViewsUtils.jumpMainJudgement(this, null, getSessionManager());
                finish();
                break;
        }
    }

    private class GuideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_TEXTS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setGravity(Gravity.CENTER);
            page.setTextSize(28);
            page.setTextColor(Color.WHITE);
            page.setBackgroundColor(PAGE_COLORS[position]);
            page.setText(PAGE_TEXTS[position]);
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
