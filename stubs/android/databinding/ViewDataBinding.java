// Stand-in for the data binding runtime's ViewDataBinding: the base of a generated binding. It
// finds a layout's bound views and runs the pending bindings; a rebind runs at once on the
// calling thread.
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.mRoot = root;
    }

    /**
     * Returns the views of a layout by binding index: the root at 0, a view tagged "binding_N" at
     * N, and a view whose id is in viewsWithIds at the index given there. Included layouts are not
     * supported.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        bindings[0] = root;
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            bindings[Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()))] = view;
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    /** Marks the root view as belonging to this binding. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected void requestRebind() {
        executePendingBindings();
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    /** No property-change callbacks can be registered on this stand-in, so there is no one to tell. */
    public void notifyPropertyChanged(int fieldId) {
    }

    public View getRoot() {
        return mRoot;
    }

    protected static class IncludedLayouts {
    }
}
