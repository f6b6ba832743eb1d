/*
 * Hosts the two-step consult creation flow in one container view. initData reads the Visit passed
 * as "extra_params": a visit whose status matches UPPERRETREATED gets the rebuild title and goes
 * straight to the second fragment with that visit, and any other status starts at the first
 * fragment. Both fragments are created once, and the public show methods swap them with replace.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.fragments.FragmentConsultFirst;
import com.ralsara.doctoreach.fragments.FragmentConsultSecond;
import com.ralsara.doctoreach.models.Visit;

public class ConsultCreateActivity extends BaseCompatActivity implements View.OnClickListener {

    private TextView tv_title;
    private FragmentConsultFirst fragmentConsultFirst;
    private FragmentConsultSecond fragmentConsultSecond;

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
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_back.setVisibility(View.VISIBLE);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("创建健康咨询");
    }

    private void initData() {
        fragmentConsultFirst = new FragmentConsultFirst();
        fragmentConsultSecond = new FragmentConsultSecond();

        // Needs extras holding a Serializable Visit under "extra_params"; getExtras returns null
        // when there are none, so this line would throw.
        Visit visit = (Visit) getIntent().getExtras().getSerializable(
                "extra_params");
        // Status is compared ignoring case, so a status in any letter case still selects the
        // second step.
        if (CommonConst.STATUS_VISIT.UPPERRETREATED.getStatus().equalsIgnoreCase(visit.status)) {
            tv_title.setText("重建健康咨询");
            showFragmentSecond(visit);
        } else {
            showFragmentFirst();
        }

    }

    public void showFragmentFirst() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_content, fragmentConsultFirst).commit();
    }

    public void showFragmentSecond(Visit visit) {
        // The visit is assigned before the transaction is committed, so the fragment already has
        // it when it is attached.
        fragmentConsultSecond.visit = visit;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_content, fragmentConsultSecond).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

}
