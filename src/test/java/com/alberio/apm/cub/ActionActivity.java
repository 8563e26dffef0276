/*
 * Builds a page in code with a button that has click and long-click handlers, a text view, a check
 * box and a two-item list, plus an alert dialog and a popup menu that are created but not shown.
 * Every handler wraps work() between the matching WsActionMonitor Enter and Exit calls, so the
 * time measured between them is at least HANDLER_MS of real time. Tests reach the views through
 * the package-visible fields and fire the handlers. onHelp is the annotated variant and is not
 * attached to any view here.
 */
package com.alberio.apm.cub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alberio.apm.agent.impl.instrumentation.cub.ClickEvent;
import com.alberio.apm.agent.impl.instrumentation.cub.WsActionMonitor;

/**
 * A page with the app's click handlers as the build plugin rewrites them: WsActionMonitor Enter/Exit
 * around each handler body. Each body takes HANDLER_MS, the action's cost.
 */
public class ActionActivity extends CubActivity {

    /**
     * Each handler sleeps this long, so tests can compare a recorded action's duration against 30
     * ms.
     */
    static final long HANDLER_MS = 30;

    /**
     * Package-visible, so tests in the same package can fire these views' handlers directly.
     */
    Button pay;
    TextView help;
    ListView list;
    CheckBox agree;
    AlertDialog dialog;
    PopupMenu popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pay = new Button(this);
        // Each view gets a fixed framework id, so it can be found by id regardless of layout
        // order.
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the anonymous listener, this and getClass() refer to the listener object
                // and its class, not the activity. The same object is passed to Exit as to Enter.
                WsActionMonitor.onClickEventEnter(this, getClass().getName(), v);
                work();
                WsActionMonitor.onClickEventExit(this);
            }
        });
        pay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WsActionMonitor.onLongClickEventEnter(this, getClass().getName(), v);
                work();
                WsActionMonitor.onLongClickEventExit(this);
                // Returning true consumes the long click.
                return true;
            }
        });
        help = new TextView(this);
        help.setId(android.R.id.summary);
        help.setText("Help");
        agree = new CheckBox(this);
        agree.setId(android.R.id.checkbox);
        agree.setText("Agree");
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new checked state goes to the monitor along with the button.
                WsActionMonitor.onCheckedChangedEventEnter(this, getClass().getName(), buttonView, isChecked);
                work();
                WsActionMonitor.onCheckedChangedEventExit(this);
            }
        });
        list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Alpha", "Beta"}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WsActionMonitor.onItemClickEventEnter(this, getClass().getName(), parent, view, position, id);
                work();
                WsActionMonitor.onItemClickEventExit(this);
            }
        });
        root.addView(pay);
        root.addView(help);
        root.addView(agree);
        // The list is added with the parent's full width and a fixed height of 400 pixels.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        setContentView(root);

        // create() builds the dialog without showing it. The positive button's handler receives
        // the dialog and the which-button code, and passes both to the monitor.
        dialog = new AlertDialog.Builder(this).setTitle("Confirm")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        WsActionMonitor.dialogOnClickEventEnter(this, getClass().getName(), d, which);
                        work();
                        WsActionMonitor.dialogOnClickEventExit(this);
                    }
                }).create();

        // The popup is anchored to the pay button and holds one item with id android.R.id.edit.
        popup = new PopupMenu(this, pay);
        popup.getMenu().add(0, android.R.id.edit, 0, "Edit");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                WsActionMonitor.onMenuItemClickEventEnter(this, getClass().getName(), item);
                work();
                WsActionMonitor.onMenuItemClickEventExit(this);
                return true;
            }
        });
    }

    /** The handler's own work (the real clock: the SDK's timing reads System.currentTimeMillis). */
    static void work() {
        try {
            Thread.sleep(HANDLER_MS);
        } catch (InterruptedException e) {
            // An interrupt is turned into IllegalStateException, so a handler cut short fails
            // loudly instead of passing as a shorter action.
            throw new IllegalStateException(e);
        }
    }

    /** A handler the app marks for the plugin, bound by the app's own binding code. */
    @ClickEvent
    public void onHelp(View v) {
        // The class and method names are passed as the literals "android.widget.TextView" and
        // "onHelp", while the listeners pass their own runtime class name.
        WsActionMonitor.onAnnotationClickEventEnter(this, "android.widget.TextView", "onHelp", v);
        work();
        WsActionMonitor.onAnnotationClickEventExit(this);
    }
}
