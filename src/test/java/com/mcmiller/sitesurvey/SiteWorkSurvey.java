/*
 * Helpers that build a small, fixed survey for the site-work and settings tests, store it in
 * SurveyDatabase and open it on a fresh main screen, then drive that screen. They select site
 * rows, lay out the site table so that its rows exist, answer helper screens that the activity
 * starts for a result, and wait for background work to finish. open must run before the other
 * helpers, because each of them acts on the activity that open returns, and answer expects the
 * activity to have just started the screen it is asked to answer.
 */
package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.android.tss.TSSActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.data.Prompt;
import app.data.SurveySite;
import app.data.Survey;
import app.database.DatabaseHelper;
import app.database.SurveyDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the site-work tests: a small survey stored through SurveyDatabase and opened through the
 * main screen's own Open path (TSSActivity.openSurvey → OpenSurveyTask), and the answering of the
 * helper screens the site fragment starts for a result.
 */
final class SiteWorkSurvey {
    /**
     * This name is used to store the survey, to open it from the main screen and to load it back
     * from the database.
     */
    static final String NAME = "SiteWork";

    private SiteWorkSurvey() {
    }

    /** A survey of n sites, each with a manual-entry prompt and a meter prompt. */
    static Survey build(int n) {
        // Every site gets predictable values, so tests can check the displayed text: Site 2, for
        // example, has station 200.0, milepost 3.0 and latitude 45.02.
        Survey survey = new Survey();
        survey.surveyName = NAME;
        survey.techName = "Tech";
        survey.allowCloning = true;
        for (int i = 1; i <= n; i++) {
            SurveySite site = new SurveySite();
            site.siteId = i;
            site.appId = "S" + i;
            site.guid = "site-guid-" + i;
            site.name = "Site " + i;
            site.type = "TestPoint";
            site.pipeline = "Line " + i;
            site.station = 100.0 * i;
            site.milepost = 1.5 * i;
            site.description = "Near the valve " + i;
            // Each site lies 0.01 degrees of latitude further north than the one before, all on
            // longitude -93.0, so a fix at 45.0 lies due south of every site.
            site.location.latitude = 45.0 + i / 100.0;
            site.location.longitude = -93.0;
            // The first prompt of each site uses source 2, for manual entry, and the second uses
            // source 0, for the meter. Each prompt's cfgId equals its id, so prompt 1 at every
            // site shares config 1.
            site.prompts.add(prompt(i, 1, "Manual P/S", 2));
            site.prompts.add(prompt(i, 2, "Meter P/S", 0));
            survey.addSite(site);
        }
        return survey;
    }

    static Prompt prompt(int site, int id, String name, int source) {
        Prompt prompt = new Prompt();
        prompt.promptId = id;
        // Ids and guids combine the site number and the prompt id, so the prompts of different
        // sites never clash; site 2's second prompt, for example, is P2-2.
        prompt.appId = "P" + site + "-" + id;
        prompt.guid = "prompt-guid-" + site + "-" + id;
        prompt.name = name;
        prompt.cfgId = id;
        prompt.config.source = source;
        prompt.config.style = 0;
        prompt.config.displayMillis = false;
        return prompt;
    }

    /** Starts the main screen behind the licence and opens the stored survey from its menu path. */
    static TSSActivity open(Survey survey) {
        DatabaseHelper.instance = null;    // a static singleton; each test has its own application
        ActivityController<TSSActivity> controller = MainScreen.start();
        TSSActivity activity = controller.get();
        // The survey is saved before openSurvey is called, because opening loads it by name from
        // the database.
        SurveyDatabase.insertOrUpdateSurvey(survey, false);
        activity.openSurvey(NAME);
        // The open runs in the background. The site adapter is also waited for, because tests
        // select rows as soon as open returns.
        waitFor(() -> activity.viewModel.surveyOpen && activity.siteAdapter != null);
        return activity;
    }

    /** Clicks the site's row in the site table. */
    static void select(TSSActivity activity, int index) {
        // The click goes to the row's testPointLayout view, the part of the row that selects the
        // site.
        row(activity, index).findViewById(R.id.testPointLayout).performClick();
        MainScreen.idle();
    }

    static View row(TSSActivity activity, int index) {
        RecyclerView list = activity.siteList;
        // Without a measure and layout pass the RecyclerView creates no view holders, so
        // findViewHolderForAdapterPosition would return null. The 1000 by 2000 size is large
        // enough for the rows that these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Runs the helper screen the activity last started for a result, clicks one of its buttons and
     * hands its result back to the activity; returns the request that was started.
     */
    static Intent answer(Activity activity, Class<? extends Activity> screen, int buttonId) {
        return answer(activity, screen, buttonId, null);
    }

    static Intent answer(Activity activity, Class<? extends Activity> screen, int buttonId, String input) {
        return answer(activity, screen, helper -> {
            if (input != null)
                ((android.widget.EditText) helper.findViewById(R.id.editInput)).setText(input);
            helper.findViewById(buttonId).performClick();
        });
    }

    static Intent answer(Activity activity, Class<? extends Activity> screen, java.util.function.Consumer<Activity> user) {
        ShadowActivity shadow = shadowOf(activity);
        // This takes the activity's most recent start-for-result request off the queue. The class
        // check fails fast when the activity started a different screen from the one the test
        // expects.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        if (!request.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError("started " + request.getComponent().getClassName());
        // The helper screen is built from the very request intent it was started with, so it sees
        // the same extras that the app sent.
        Activity helper = Robolectric.buildActivity(screen, request).setup().get();
        user.accept(helper);
        ShadowActivity helperShadow = shadowOf(helper);
        // The helper's result code and intent are handed back to the activity as the result of the
        // original request, and the activity then handles them while the main looper idles.
        shadow.receiveResult(request, helperShadow.getResultCode(), helperShadow.getResultIntent());
        MainScreen.idle();
        // The request is returned so that tests can check its extras, such as the Subject or the
        // Message of a question.
        return request;
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // This polls until the condition is true, running the main looper and then sleeping 20 ms
        // on each pass, and gives up with an AssertionError after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            MainScreen.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds lets any work posted just before it finish as
        // well.
        MainScreen.idle();
    }
}
