/*
 * Binds view events to script actions as described by JSON instructions, each naming a selector,
 * an event and an action. The Selector walks the view tree from rootView and collects matching
 * views. For each of these, a handler class named Event_<event> is created by reflection and
 * installs a listener. When the event fires, the listener gathers the view's class, id and tag
 * plus the event details into a JSON object and runs the Action class named Action_<type>, which
 * forwards it to the hosting JS activity. Binding happens when an instruction is added, so only
 * views already in the tree at that moment are covered.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMonitor {
    private final View rootView;
    private final Context context;
    /**
     * Null unless the hosting activity implements JSActivityProvider.
     */
    private final JSActivity act;
    private final Activity activity;

    /**
     * Every parsed instruction, in the order it was added.
     */
    private final ArrayList<Instruction> instructions = new ArrayList<Instruction>();

    public EventMonitor(View rootView) {
        this.rootView = rootView;
        this.context = rootView.getContext();
        this.activity = Utils.toActivity(this.context);
        if (this.activity instanceof JSActivityProvider) {
            JSActivityProvider jsp = (JSActivityProvider) this.activity;
            this.act = jsp.getJSActivity();
        } else
            this.act = null;
    }

    /**
     * Reads an optional "instructions" array and binds each entry at once; without that array the
     * monitor starts empty.
     */
    public EventMonitor(View rootView, JSONObject data) throws JSONException {
        this.rootView = rootView;
        this.context = rootView.getContext();
        this.activity = Utils.toActivity(this.context);
        if (this.activity instanceof JSActivityProvider) {
            JSActivityProvider jsp = (JSActivityProvider) this.activity;
            this.act = jsp.getJSActivity();
        } else
            this.act = null;

        JSONArray instructions = data.optJSONArray("instructions");
        if (instructions != null)
            addInstructions(instructions);
    }

    /**
     * Parsing happens in the Instruction constructor, and setup then binds its listeners against
     * the current view tree.
     */
    public void addInstruction(JSONObject o) throws JSONException {
        Log.i("EventMonitor", "Adding an instruction: " + o.toString());
        Instruction instr = new Instruction(o);
        instructions.add(instr);
        instr.setup();
    }

    public void addInstructions(JSONArray a) throws JSONException {
        // A malformed entry throws and stops the loop, while the entries before it stay bound.
        for (int i = 0, n = a.length(); i < n; i++) {
            addInstruction(a.getJSONObject(i));
        }
    }

    /**
     * Base of the Event_ classes; setupEvent fills monitor and instr before it calls setup, which
     * installs the listener on one view.
     */
    abstract static class EventHandler {
        EventMonitor monitor;
        Instruction instr;

        abstract void setup(View v);

        /**
         * Example: a view with id send and tag "x" gets "viewClass" set to its class name,
         * "viewId": "send" and "viewTag": "x". An id with no resource name is reported as its
         * number, and NO_ID adds no key.
         */
        void setParams(JSONObject params, View view) {
            try {
                params.put("viewClass", view.getClass().getName());
            } catch (JSONException e) { }
            int viewId = view.getId();
            if (viewId != View.NO_ID) {
                try {
                    Resources res = this.monitor.context.getResources();
                    String idName = res.getResourceEntryName(viewId);
                    try {
                        params.put("viewId", idName);
                    } catch (JSONException e) {
                    }
                } catch (Resources.NotFoundException e) {
                    try {
                        params.put("viewId", viewId);
                    } catch (JSONException e2) {
                    }
                }
            }
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    params.put("viewTag", tag.toString());
                } catch (JSONException e) {
                }
            }
        }

        /**
         * The instruction's consume flag wins; otherwise a Boolean left by the action is used, and
         * failing that the result is false. Action_fireEvent never sets retVal, so with that
         * action the result is false unless consume is given.
         */
        boolean returnBoolean() {
            if (this.instr.consume != null) return this.instr.consume;
            Object r = this.instr.action.getReturnValue();
            if (r instanceof Boolean)
                return (Boolean) r;

            return false;
        }

        /**
         * JSON errors are ignored, so a rejected value is simply left out.
         */
        void put(JSONObject params, String key, Object value) {
            try { params.put(key, value); } catch (JSONException e) {}
        }
    }

    static class Event_click extends EventHandler {
        void setup(View v) {
            // A view keeps one click listener, so this replaces any listener it already had.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    JSONObject params = new JSONObject();
                    setParams(params, v2);
                    instr.action.execute(params);
                }
            });
        }
    }

    static class Event_longClick extends EventHandler {
        void setup(View v) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v2) {
                    JSONObject params = new JSONObject();
                    setParams(params, v2);
                    instr.action.execute(params);
                    // True tells Android the long click was handled.
                    return returnBoolean();
                }
            });
        }
    }

    static class Event_focusChange extends EventHandler {
        void setup(final View v) {
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v2, boolean hasFocus) {
                    JSONObject params = new JSONObject();
                    setParams(params, v2);
                    put(params, "hasFocus", hasFocus);
                    instr.action.execute(params);
                }
            });
        }
    }

    static class Event_textChanged extends EventHandler {
        void setup(View v) {
            // Views that are not TextViews are skipped without notice.
            if (v instanceof TextView) {
            final TextView tv = (TextView) v;
            // Text watchers are added rather than replaced, so binding twice reports each change
            // twice.
            tv.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    JSONObject params = new JSONObject();
                    setParams(params, tv);
                    put(params, "text", charSequence);
                    put(params, "start", start);
                    put(params, "before", before);
                    put(params, "count", count);
                    instr.action.execute(params);
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void afterTextChanged(Editable editable) {
                }
            });
            }
        }
    }

    static class Event_editorAction extends EventHandler {
        void setup(View v) {
            if (v instanceof TextView) {
            final TextView tv = (TextView) v;
            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v2, int actionId, KeyEvent event) {
                    JSONObject params = new JSONObject();
                    setParams(params, tv);
                    put(params, "actionId", actionId);
                    instr.action.execute(params);
                    // Returning true marks the editor action as handled.
                    return returnBoolean();
                }
            });
            }
        }
    }

    static class Event_checkedChange extends EventHandler {
        void setup(View v) {
            // Only CompoundButtons such as checkboxes and switches have a checked state; other
            // views are skipped.
            if (v instanceof CompoundButton) {
            final CompoundButton cb = (CompoundButton) v;
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    JSONObject params = new JSONObject();
                    setParams(params, cb);
                    put(params, "isChecked", isChecked);
                    instr.action.execute(params);
                }
            });
            }
        }
    }

    static class Event_hierarchyChange extends EventHandler {
        void setup(final View v) {
            if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // A group holds one hierarchy listener, so this replaces any previous one.
            vg.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                public void onChildViewAdded(View parent, View child) {
                    JSONObject params = new JSONObject();
                    // The params describe the parent group v, not the child that was added or
                    // removed.
                    setParams(params, v);
                    put(params, "change", "added");
                    instr.action.execute(params);
                }

                public void onChildViewRemoved(View parent, View child) {
                    JSONObject params = new JSONObject();
                    setParams(params, v);
                    put(params, "change", "removed");
                    instr.action.execute(params);
                }
            });
            }
        }
    }

    /**
     * Reads "event" (default "ViewEvent") and an optional "webView" id name from its data.
     * Example: {"type": "fireEvent", "webView": "web"} resolves R.id.web in the activity and
     * requires an AdvancedWebView there, or else it throws an Error; without "webView", the
     * two-argument fireEvent is called.
     */
    static class Action_fireEvent extends Action {
        void execute(Object... args) {
            String eventName = data.optString("event", "ViewEvent");
            String webViewId = data.optString("webView", null);
            JSONObject params = null;
            // The event's params come from the handler as the first argument; any other call gets
            // an empty object.
            if ((args.length >= 1) && (args[0] instanceof JSONObject))
                params = (JSONObject) args[0];
            else
                params = new JSONObject();
            View webView = null;
            if (webViewId != null) {
                Resources res = monitor.context.getResources();
                int id = res.getIdentifier(webViewId, "id", monitor.context.getPackageName());
                if (id > 0) {
                    View v = monitor.activity.findViewById(id);
                    if (v instanceof AdvancedWebView)
                        webView = v;
                }
                if (webView == null)
                    throw new Error("WebView not found with id: " + webViewId);
                monitor.act.fireEvent(webView, eventName, params.toString());
            } else
                monitor.act.fireEvent(eventName, params.toString());
        }
    }

    /**
     * data is the action's own JSON object, including its "type"; monitor is set by
     * Instruction.create.
     */
    abstract static class Action {
        EventMonitor monitor;
        JSONObject data;
        /**
         * Left for handlers to read through returnBoolean.
         */
        Object retVal;

        abstract void execute(Object... args);
        Object getReturnValue() { return retVal; }
    }

    /**
     * An inner class, so it can reach the monitor's rootView and context.
     */
    class Instruction {
        final Selector selector;
        final String eventName;
        final Boolean consume;
        final Action action;

        public Instruction(JSONObject data) throws JSONException {
            this.selector = new Selector(data.getJSONObject("selector"));
            // A missing "selector", "event" or "action" key throws JSONException.
            this.eventName = data.getString("event");
            // When present, "consume" fixes the listener's return value;
            // otherwise a boolean returned by the action is used
            if (data.has("consume"))
                this.consume = data.getBoolean("consume");
            else
                this.consume = null;

            JSONObject a = data.getJSONObject("action");
            this.action = create(a);
        }

        Action create(JSONObject data) throws JSONException {
            String actionName = data.getString("type");
            // For {"type": "fireEvent"} this is EventMonitor$Action_fireEvent, which must be a
            // static nested class with a no-argument constructor; an unknown type becomes an
            // Error.
            String className = EventMonitor.class.getName() + "$Action_" + actionName;
            Class<?> c;
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new Error("Invalid action type: " + actionName);
            }
            Action a;
            try {
                a = (Action) c.newInstance();
            } catch (IllegalAccessException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            }
            a.data = data;
            a.monitor = EventMonitor.this;
            return a;
        }

        void setup() {
            Log.i("EventMonitor", "Instruction setup, event=" + eventName);
            // Views are gathered first, and then each one gets its own handler instance.
            HashSet<View> set = new HashSet<View>();
            this.selector.selectFrom(rootView, set, 0);
            Log.i("EventMonitor", "Instruction setup, event=" + eventName + ", set size=" + set.size());
            // An empty selection binds nothing, so an invalid event name is only reported when
            // some view matches.
            if (set.size() != 0) {
                for (View v : set) {
                    setupEvent(v);
                }
            }
        }

        /**
         * For the event "click" this loads EventMonitor$Event_click; each view gets a fresh
         * handler that shares this instruction and its single Action.
         */
        void setupEvent(View v) {
            String className = EventMonitor.class.getName() + "$Event_" + eventName;
            Class<?> c;
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new Error("Invalid eventName: " + eventName);
            }
            EventHandler h;
            try {
                h = (EventHandler) c.newInstance();
            } catch (IllegalAccessException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            }
            h.monitor = EventMonitor.this;
            h.instr = this;
            h.setup(v);
        }
    }

    class Selector {
        /**
         * Kept for log messages; matching uses the resolved id.
         */
        String idName;
        int id;  // 0 means invalid id (absent)
        boolean self;  // whether the view matched by id is selected itself
        int descendants;
        Class<?> instanceOf;
        String tag;

        public Selector(JSONObject data) throws JSONException {
            // The id name is resolved once here, and a name with no id resource throws an Error at
            // parse time.
            if (data.has("id")) {
                this.idName = data.getString("id");
                Resources res = context.getResources();
                int id = res.getIdentifier(this.idName, "id", context.getPackageName());
                if (id > 0) {
                    this.id = id;
                    Log.i("EventMonitor", "id found for name: " + idName);
                } else
                    throw new Error("id not found for name: " + idName);
            }
            // The defaults are self true and descendants none; an unrecognised descendants value
            // leaves the field at 0, which equals DESCENDANTS_NONE.
            this.self = data.optBoolean("self", true);
            String desc = data.optString("descendants", "none");
            if ("none".equals(desc))
                this.descendants = DESCENDANTS_NONE;
            else if ("immediate".equals(desc))
                this.descendants = DESCENDANTS_IMMEDIATE;
            else if ("all".equals(desc))
                this.descendants = DESCENDANTS_ALL;

            String instanceOf = data.optString("instanceOf", null);
            if (instanceOf != null) {
                // A class that can't be loaded leaves instanceOf null, so no class test applies.
                try {
                    this.instanceOf = Class.forName(instanceOf);
                } catch (ClassNotFoundException e) {
                }
            }
            this.tag = data.optString("tag", null);
        }

        /**
         * distance counts levels below the id match, starting at 1 for its direct children.
         * Example: {"id": "list", "self": false, "descendants": "immediate"} adds nothing at list
         * itself, then visits its children at distance 1. With no tag or class given, each child
         * is added, and the walk stops there.
         */
        void selectFrom(View view, Set<View> set, int distance) {
            if ((this.id <= 0) && (this.tag == null) && (this.instanceOf == null)) {
                Log.i("EventMonitor", "empty selector");
                return;
            }

            // While an id is set and not yet found, views are only searched for that id and never
            // tested by tag or class.
            if ((distance == 0) && (this.id > 0)) {
                if (view.getId() == this.id) {
                    Log.i("EventMonitor", "id match: " + this.idName);
                    if (this.self) set.add(view);
                    if (!(view instanceof ViewGroup))
                        return;
                    if (this.descendants == DESCENDANTS_NONE)
                        return;
                    // Descendants are then matched by tag and class alone. With neither set, every
                    // descendant in reach is selected.
                    selectFromChildren(view, set, 1);
                } else {
                    // skip and don't increase the distance
                    selectFromChildren(view, set, 0);
                }
                return;
            }

            // match by tag and class
            if ((this.tag == null) || this.tag.equals(view.getTag())) {
                // Without an id, every view from the root down, the root included, is tested this
                // way.
                if (this.instanceOf == null || instanceOf.isInstance(view)) {
                    set.add(view);
                }
            }

            // "immediate" stops below the id match's children
            if ((distance == 1) && (this.descendants == DESCENDANTS_IMMEDIATE))
                return;
            // distance stays 0 until a view matched by id has been passed
            selectFromChildren(view, set, distance != 0 ? distance + 1 : 0);
        }

        /**
         * Leaf views have no children, which ends the walk along that branch.
         */
        void selectFromChildren(View view, Set<View> set, int distance) {
            if (!(view instanceof ViewGroup))
                return;
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                View v2 = vg.getChildAt(i);
                selectFrom(v2, set, distance);
            }
        }

        /**
         * Values of descendants: none adds nothing below the id match, immediate reaches only its
         * children, and all reaches every depth below it.
         */
        public static final int DESCENDANTS_NONE = 0;
        public static final int DESCENDANTS_IMMEDIATE = 1;
        public static final int DESCENDANTS_ALL = 2;
    }
}
