/*
 * Hosts one of two fragments for answering a health consultation, chosen by the status of the
 * Visit passed in the launching Intent. Both fragments are created up front and swapped into the
 * same container. The title reads as handled for either feedbacked status, and the second fragment
 * is shown only for the upper-processed status, with the Visit given to it before the swap.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.fragments.FragmentConsultResponseFirst;
import com.ralsara.doctoreach.fragments.FragmentResponseConsultSecond;
import com.ralsara.doctoreach.models.Visit;

public class ResponseConsultActivity extends BaseCompatActivity implements View.OnClickListener {
    private TextView tv_title;

    /**
     * Both fragments are created once in initData and reused by each show call.
     */
    private FragmentConsultResponseFirst fragmentConsultResponseFirst;
    private FragmentResponseConsultSecond fragmentResponseConsultSecond;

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
        fragmentConsultResponseFirst = new FragmentConsultResponseFirst();
        fragmentResponseConsultSecond = new FragmentResponseConsultSecond();

        // The extras must contain a Visit under "extra_params"; its status string drives both the
        // title and which fragment opens.
        Visit visit = (Visit) getIntent().getExtras().getSerializable("extra_params");
        // Statuses are compared without regard to case against the CommonConst values.
        if (CommonConst.STATUS_VISIT.UPPERFEEDBACKED.getStatus().equalsIgnoreCase(visit.status)
                || CommonConst.STATUS_VISIT.BASEFEEDBACKED.getStatus().equalsIgnoreCase(visit.status)) {
            tv_title.setText("已处理");
        } else {
            tv_title.setText("回复健康咨询");
        }

        if (CommonConst.STATUS_VISIT.UPPERPROCESSED.getStatus().equalsIgnoreCase(visit.status)) {
            showFragmentSecond(visit);
        } else {
            showFragmentFirst();
        }

    }

    public void showFragmentFirst() {
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, fragmentConsultResponseFirst)
                .commit();
    }

    public void showFragmentSecond(Visit visit) {
        // The Visit is set on the fragment before the transaction, so the fragment has it once it
        // is attached.
        fragmentResponseConsultSecond.visit = visit;
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, fragmentResponseConsultSecond)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }

    }


}
