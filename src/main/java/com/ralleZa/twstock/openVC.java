/*
 * Launcher activity that only routes: tablets go to mainvc2 and other devices to mainvc. finish
 * removes this activity so Back does not return to it. If an exception is thrown before finish, it
 * is printed and this activity stays open.
 */
package com.ralleZa.twstock;

import android.content.Intent;
import android.os.Bundle;

public class openVC extends templatevc {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppBaseTheme);

        super.onCreate(savedInstanceState);
        try {
        if (app.isTabletDevice(this)) {
            final Intent intent = new Intent(getApplicationContext(), mainvc2.class);
            startActivity(intent);
            finish();
        } else {
            final Intent intent = new Intent(getApplicationContext(), mainvc.class);
            startActivity(intent);

            finish();
        }}catch(Exception e){
            System.out.println(e.getLocalizedMessage());
        }
    }

}
