package bg.api.lima.materialtabs;

/**
 * Receives the select, reselect and unselect events of a {@link MaterialTab}.
 */
public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
