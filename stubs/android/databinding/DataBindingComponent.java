package android.databinding;

/**
 * Stand-in for the data binding runtime's DataBindingComponent (not served here): the type that
 * the project's bindings take in their constructors. The bindings are built with null.
 */
public interface DataBindingComponent {
}
