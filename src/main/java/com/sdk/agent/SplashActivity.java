/*
 * Shows a fullscreen splash image, waits 400 ms, then checks runtime permissions before starting
 * the game. If every permission is already granted, or the API level is below 23, skipToGame runs
 * at once. Otherwise the missing permissions are requested, and onRequestPermissionsResult
 * continues the flow: a grant starts the game, and a denial shows a non-cancelable dialog to retry
 * or quit.
 */
package com.sdk.agent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zenravio.weapongirl.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSON_CODE = 220190430;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //启动游戏自带开屏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.splash_layout_land);

        ImageView ivBg = this.findViewById(R.id.iv_splash);
        // 初始化动画
        AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
        Log.i("闪屏", "!!!!!!!!!!!!!!!!!!!!!!!!");
        animation.setDuration(400);
        // 启动动画
        ivBg.startAnimation(animation);

        // 动画结束监听器
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A false result means a permission request is pending, and the flow resumes in
                // onRequestPermissionsResult.
                if (checkPersissions())
                    skipToGame();

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            default:
                break;
            case PERMISSON_CODE:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE when it was
                // among those requested; an empty array, as from a cancelled request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("sdki", "onRequestPermissionsResult: suc");
                    skipToGame();
                } else {
                    Log.d("sdki", "onRequestPermissionsResult: err");
                    new AlertDialog.Builder(this)
                            .setTitle("授权")
                            .setMessage("是否对应用进行授权?")
                            .setPositiveButton("授权",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Re-requests whatever is still missing, and the
                                            // answer comes back to this method again.
                                            checkPersissions();
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Refusing closes the splash without starting the
                                            // game.
                                            SplashActivity.this.finish();
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void skipToGame() {
        startActivity(new Intent(this, GameApplication.class));
        // Finishing removes the splash from the back stack.
        finish();
    }

    public int getBackgroundColor() {
        // Opaque white in ARGB.
        return 0xFFFFFFFF;
    }

    private boolean checkPersissions() {
        // Runtime permissions exist only from API 23, so older devices pass immediately.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.READ_PHONE_STATE);
            return checkAndRequestPermissions(list);
        } else {
            return true;
        }
    }

    @SuppressWarnings("unused")
    private boolean checkAndRequestPermissions(ArrayList<String> list) {

        ArrayList<String> listRequiredPermission = new ArrayList<String>(list);

        List<String> permissionsNeeded = new ArrayList<String>();

        for (String permission : listRequiredPermission) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (permissionsNeeded.size() == 0)
            return true;

        String[] permissions = permissionsNeeded.toArray(new String[0]);
        if (Build.VERSION.SDK_INT >= 23)
            requestPermissions(permissions, PERMISSON_CODE);
        return false;

    }
}
