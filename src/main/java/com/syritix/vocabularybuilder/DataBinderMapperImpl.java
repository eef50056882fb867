package com.syritix.vocabularybuilder;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.syritix.vocabularybuilder.databinding.ItemProgressBinding;

/**
 * The app's data binding mapper, as data binding generates it: layout_card is bound by
 * ItemProgressBinding; other layouts have no binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.layout_card) {
            return new ItemProgressBinding(bindingComponent, view);
        }
        return null;
    }
}
