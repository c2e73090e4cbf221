/*
 * Drives a contextual bar on an existing Toolbar. Callers set the menu, background, close icon and
 * title, then call start, which styles the toolbar and hands its menu to the Callback. The close
 * icon and finish hide the bar again. saveState and restoreState carry the bar's settings across a
 * recreated activity.
 */
package app.cab.core;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * The contextual action bar shown over a screen's toolbar while items are selected. It drives the
 * Toolbar with the id given (hidden in the layout until start): its menu, title, background and
 * close icon; the close icon finishes the bar.
 */
public class ActionCab {

    /**
     * onCabCreated's result decides whether the bar shows. onCabItemClicked's result is returned
     * to the toolbar as the click's result. onCabFinished returning false keeps the bar up.
     */
    public interface Callback {
        boolean onCabCreated(ActionCab cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(ActionCab cab);
    }

    private final AppCompatActivity activity;
    private final int attachId;
    /**
     * These four values are only read by start, so set them before calling it.
     */
    private int menuRes;
    private int backgroundColorRes;
    private int closeDrawableRes;
    private CharSequence title;
    private Toolbar toolbar;
    private Callback callback;
    /**
     * True from a start whose onCabCreated agreed, until finish succeeds.
     */
    private boolean active;

    public ActionCab(AppCompatActivity activity, int attachId) {
        this.activity = activity;
        this.attachId = attachId;
    }

    public void setMenu(int menuRes) {
        this.menuRes = menuRes;
    }

    public void setBackgroundColor(int colorRes) {
        this.backgroundColorRes = colorRes;
    }

    public void setCloseDrawable(int drawableRes) {
        this.closeDrawableRes = drawableRes;
    }

    /**
     * Needs start to have run, because the toolbar is only looked up there. The title is also
     * kept, so a later start or saveState carries it.
     */
    public void setTitle(int titleRes, Object... args) {
        title = activity.getString(titleRes, args);
        toolbar.setTitle(title);
    }

    public void start(Callback callback) {
        this.callback = callback;
        toolbar = activity.findViewById(attachId);
        // Clears first so that a second start doesn't add the menu's items again beside the old
        // ones.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        toolbar.setNavigationIcon(closeDrawableRes);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // This is the parameter captured at start, not the field, so item clicks still
                // reach the callback while finish has the field set to null.
                return callback.onCabItemClicked(item);
            }
        });
        // The callback runs after the menu is inflated, so it can change items before the bar is
        // shown.
        active = callback.onCabCreated(this, toolbar.getMenu());
        toolbar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Clears the title and the menu's items.
     */
    public void reset() {
        title = null;
        toolbar.setTitle(null);
        toolbar.getMenu().clear();
    }

    /**
     * Hides the bar unless the callback's onCabFinished refuses. The callback is let go while it
     * runs, so a finish it causes in turn (its selection cleared) only hides the bar.
     */
    public void finish() {
        // Taking the callback out before calling it means a nested finish finds null and simply
        // hides the bar.
        Callback finishing = callback;
        callback = null;
        if (finishing == null || finishing.onCabFinished(this)) {
            toolbar.setVisibility(View.GONE);
            active = false;
        } else {
            // onCabFinished refused, so the callback is put back and later clicks and finishes
            // reach it again.
            callback = finishing;
        }
    }

    public void saveState(Bundle outState) {
        // The bracketed keys keep these entries apart from the activity's own state keys in the
        // same Bundle.
        outState.putBoolean("[cab_active]", active);
        outState.putInt("[cab_attach_id]", attachId);
        outState.putInt("[cab_menu]", menuRes);
        outState.putInt("[cab_background]", backgroundColorRes);
        outState.putInt("[cab_close]", closeDrawableRes);
        outState.putCharSequence("[cab_title]", title);
    }

    /**
     * Starts again a bar saved active by saveState, or returns null.
     */
    public static ActionCab restoreState(Bundle savedState, AppCompatActivity activity, Callback callback) {
        // A bar saved inactive is not rebuilt, so the caller gets null and starts fresh.
        if (savedState == null || !savedState.getBoolean("[cab_active]", false)) {
            return null;
        }
        ActionCab cab = new ActionCab(activity, savedState.getInt("[cab_attach_id]"));
        cab.menuRes = savedState.getInt("[cab_menu]");
        cab.backgroundColorRes = savedState.getInt("[cab_background]");
        cab.closeDrawableRes = savedState.getInt("[cab_close]");
        cab.title = savedState.getCharSequence("[cab_title]");
        cab.start(callback);
        return cab;
    }
}
