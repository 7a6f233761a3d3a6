/*
 * Opens with no screen of its own: it passes any launching intent that carries an action to
 * NotifyConfig.handleIntent and then finishes at once.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lanrabex.permission.NotifyConfig;

public class NotifyStartActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            NotifyConfig.handleIntent(getApplicationContext(), intent);
        }

        finish();
    }
}
