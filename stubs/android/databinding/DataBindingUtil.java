// Stand-in for the data binding runtime's DataBindingUtil: inflates a layout and returns its
// binding, made by the app's DataBinderMapperImpl.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static DataBinderMapper sMapper;

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return (T) getMapper(inflater.getContext().getPackageName()).getDataBinder(null, root, layoutId);
    }

    /** The mapper generated into the app, found by the app's package name. */
    private static synchronized DataBinderMapper getMapper(String packageName) {
        if (sMapper == null) {
            try {
                sMapper = (DataBinderMapper) Class.forName(packageName + ".DataBinderMapperImpl")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No data binding mapper in " + packageName, e);
            }
        }
        return sMapper;
    }
}
