package android.databinding;

/**
 * The app declares no binding adapters, so the component has no members. The binding classes and
 * the data binding runtime pass it around.
 */
public interface DataBindingComponent {
}
