package com.mcmiller.sitesurvey;

import androidx.fragment.app.Fragment;

import com.pelsavik.android.tss.TSSActivity;
import com.pelsavik.android.tss.fragments.VoltmeterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsWithTheVoltmeterWhenNoSurveyIsOpen() {
        TSSActivity activity = MainScreen.start().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
        assertTrue(shown instanceof VoltmeterFragment);
    }
}
