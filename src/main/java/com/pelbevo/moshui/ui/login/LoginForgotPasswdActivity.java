/*
 * Offers four ways to recover account access, three social sign-ins and mail, as rows in a list. A
 * tap opens the matching screen for a result. Whatever that screen returns is handed straight back
 * to this activity's caller before it closes.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.ViewUtils;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.RowLoginForgotPasswd;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.ui.ViewAdapter;

public class LoginForgotPasswdActivity extends BaseActivity implements
    AdapterView.OnItemClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_common);
    getWindow().getDecorView().getRootView()
        .setBackgroundResource(R.color.light_gray);
    // Passing false to setGone makes the strip visible.
    ViewUtils.setGone(findViewById(R.id.strip), false);
    ListView lv = (ListView) findViewById(R.id.listView);
    ViewAdapter va = new ViewAdapter();
    va.add(new RowLoginForgotPasswd(this)
        .setLogo(R.drawable.common_sns_logo_weibo).setText(R.string.sns_sina));
    va.add(new RowLoginForgotPasswd(this)
        .setLogo(R.drawable.common_sns_logo_tencent)
        .setText(R.string.sns_tencent));
    va.add(new RowLoginForgotPasswd(this)
        .setLogo(R.drawable.common_sns_logo_renren)
        .setText(R.string.sns_renren));
    va.add(new RowLoginForgotPasswd(this)
        .setLogo(R.drawable.post_drop_at).setText(R.string.mail));
    lv.setAdapter(va);
    lv.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    Class<?> cls = null;
    // Positions follow the order in which rows were added in onCreate, and any position past 2
    // opens mail retrieval.
    if (0 == position) {
      cls = SinaAuthActivity.class;
    } else if (1 == position) {
      cls = TencentAuthActivity.class;
    }else if(2 == position){
      cls = RenrenAuthActivity.class;
    }else{
      cls = RetrievePasswdByMail.class;
    }
    startActivityForResult(new Intent(this, cls), 800);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Every result, including a cancel, is forwarded unchanged and this screen finishes. The
    // request code is not checked.
    setResult(resultCode, intent);
    finish();
    super.onActivityResult(requestCode, resultCode, intent);
  }

}
