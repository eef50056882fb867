// Stand-in for the data binding runtime's DataBinderMapper: maps a layout to its generated
// binding class. The app carries its own mapper, <app package>.DataBinderMapperImpl, which
// DataBindingUtil looks up.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
