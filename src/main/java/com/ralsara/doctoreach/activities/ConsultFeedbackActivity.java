/*
 * Feedback screen for a consult visit, hosted in the shared fragment container. initData reads the
 * Visit from "extra_params" and makes two independent choices. The title depends on whether the
 * status is BASEFEEDBACKED, UPPERRETREATED or something else. The fragment depends only on
 * BASEPROCESSED, which opens the second fragment with the visit, while every other status opens
 * the first fragment.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.fragments.FragmentConsultFeedbackFirst;
import com.ralsara.doctoreach.fragments.FragmentConsultFeedbackSecond;
import com.ralsara.doctoreach.models.Visit;

public class ConsultFeedbackActivity extends BaseCompatActivity implements View.OnClickListener {

    private FragmentConsultFeedbackFirst fragmentConsultFeedbackFirst;
    private FragmentConsultFeedbackSecond fragmentConsultFeedbackSecond;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentcommon);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
    }

    private void setupViews() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }

    private void initData() {
        fragmentConsultFeedbackFirst = new FragmentConsultFeedbackFirst();
        fragmentConsultFeedbackSecond = new FragmentConsultFeedbackSecond();
        // Needs a Serializable Visit under "extra_params"; without extras getExtras returns null
        // and this line throws.
        Visit visit = (Visit) getIntent().getExtras().getSerializable("extra_params");
        if (CommonConst.STATUS_VISIT.BASEFEEDBACKED.getStatus().equalsIgnoreCase(visit.status)) {
            tv_title.setText("已反馈");
        } else if (CommonConst.STATUS_VISIT.UPPERRETREATED.getStatus().equalsIgnoreCase(visit.status)) {
            tv_title.setText("已退回");
        } else {
            tv_title.setText("反馈健康咨询");
        }
        // Chosen apart from the title, so a BASEFEEDBACKED or UPPERRETREATED visit gets its own
        // title but still the first fragment.
        if (CommonConst.STATUS_VISIT.BASEPROCESSED.getStatus().equalsIgnoreCase(visit.status)) {
            showFragmentSecond(visit);
        } else {
            showFragmentFirst();
        }

    }

    public void showFragmentFirst() {
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, fragmentConsultFeedbackFirst)
                .commit();
    }

    public void showFragmentSecond(Visit visit) {
        // Set before the commit so the fragment already holds the visit when it is attached.
        fragmentConsultFeedbackSecond.visit = visit;
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, fragmentConsultFeedbackSecond)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // A click on the submit view closes the screen the same way the back arrow does.
            case R.id.submit:
                finish();
                break;
        }
    }


}
