// Stand-in for the data binding runtime's DataBindingComponent (android.databinding): the holder
// of a layout's binding adapters; the bindings here use only static adapters, so it has none.
package android.databinding;

public interface DataBindingComponent {
}
