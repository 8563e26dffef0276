/*
 * Shows one fragment whose every lifecycle method is wrapped in WsFragmentMonitor Begin/End calls,
 * as the build plugin would emit. The activity's onCreate first runs CubActivity's hooks through
 * super, then commits the fragment synchronously, so the fragment's create and view hooks fire
 * inside the activity's own creation. The fragment's view creation performs the same timed work as
 * ActionActivity's handlers, giving it a measurable cost, and Left reuses the page under a
 * distinct class name.
 */
package com.alberio.apm.cub;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberio.apm.agent.impl.instrumentation.cub.WsFragmentMonitor;

/** A page that shows one fragment, added as it is created. */
public class FragmentActivity extends CubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commitNow rather than commit: the fragment is attached before onCreate returns, not on a
        // later looper pass, so its hooks are nested within the activity's creation.
        getFragmentManager().beginTransaction().add(android.R.id.content, new Shown()).commitNow();
    }

    /** The app's fragment as the build plugin rewrites it: WsFragmentMonitor Begin/End around each lifecycle method. */
    public static class Shown extends Fragment {

        /**
         * Mirrors ActionActivity.HANDLER_MS, the lower bound ActionTest checks for handler cost,
         * since onCreateView does the same work.
         */
        static final long VIEW_MS = ActionActivity.HANDLER_MS;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            WsFragmentMonitor.fragmentOnCreateBegin(this, getClass().getName(), savedInstanceState);
            super.onCreate(savedInstanceState);
            WsFragmentMonitor.fragmentOnCreateEnd(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // No super call: the view is built here, and End is called only after the work, so the
            // reported span includes it.
            WsFragmentMonitor.fragmentOnCreateViewBegin(this, getClass().getName(), inflater, container, savedInstanceState);
            TextView view = new TextView(inflater.getContext());
            view.setText(getClass().getSimpleName());
            // Deliberate work inside the Begin/End span, so view creation has a nonzero cost to
            // record.
            ActionActivity.work();
            WsFragmentMonitor.fragmentOnCreateViewEnd(this);
            return view;
        }

        @Override
        public void onStart() {
            WsFragmentMonitor.fragmentOnStartBegin(this, getClass().getName());
            super.onStart();
            WsFragmentMonitor.fragmentOnStartEnd(this);
        }

        @Override
        public void onResume() {
            WsFragmentMonitor.fragmentOnResumeBegin(this, getClass().getName());
            super.onResume();
            WsFragmentMonitor.fragmentOnResumeEnd(this);
        }

        @Override
        public void onPause() {
            WsFragmentMonitor.fragmentOnPauseBegin(this, getClass().getName());
            super.onPause();
            WsFragmentMonitor.fragmentOnPauseEnd(this);
        }

        @Override
        public void onStop() {
            WsFragmentMonitor.fragmentOnStopBegin(this, getClass().getName());
            super.onStop();
            WsFragmentMonitor.fragmentOnStopEnd(this);
        }

        @Override
        public void onDestroyView() {
            WsFragmentMonitor.fragmentOnDestroyViewBegin(this, getClass().getName());
            super.onDestroyView();
            WsFragmentMonitor.fragmentOnDestroyViewEnd(this);
        }

        @Override
        public void onDestroy() {
            WsFragmentMonitor.fragmentOnDestroyBegin(this, getClass().getName());
            super.onDestroy();
            WsFragmentMonitor.fragmentOnDestroyEnd(this);
        }
    }

    /** The same page opened by the user and left before it is shown. */
    public static class Left extends FragmentActivity {
    }
}
