/*
 * Keeps components in insertion order and forwards reset, collectStatus and onTick to each one, so the
 * list can stand in for all of them.
 */
package com.rennetra.lddsidc.component;

import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.metrics.AuthProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ComponentList implements TickListener, AuthProvider {
    /**
     * Raw list: every element must implement both AuthProvider and TickListener, or the casts in
     * the broadcasts throw ClassCastException.
     */
    private final List components = new ArrayList();

    public int size() {
        return components.size();
    }

    public Object getComponent(int _index) {
        return components.get(_index);
    }

    @Override
    public void reset() {
        for (Object co : components)
            ((AuthProvider) co).reset();
    }

    @Override
    public boolean collectStatus(JSONObject _metrics) {
        // Each component writes into the same metrics object; individual results are ignored and
        // true is always returned.
        for (Object co : components)
            ((AuthProvider) co).collectStatus(_metrics);
        return true;
    }

    @Override
    public void onTick(long _loop) {
        for (Object co : components)
            ((TickListener) co).onTick(_loop);
    }

    /**
     * Duplicates are kept, so a component added twice receives every broadcast twice.
     */
    public void addComponent(Object _component) {
        components.add(_component);
    }
}
