package bg.api.lima.classes;

/**
 * The hosting activity implements this to react to drawer selections.
 */
public interface DrawerCallbacks {
    /**
     * When a drawer item is selected, this method will be called so that your declaring activity can handle the event.
     */
    void onNavigationDrawerItemSelected(int position);
}
