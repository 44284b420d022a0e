package spry.model.tables;

/**
 * Variant of WaferMapModel whose isHideUnchangedLocations override always returns true.
 */
public class WaferMapChangedModel extends WaferMapModel {
    @Override
    public boolean isHideUnchangedLocations() {
        return true;
    }
}
