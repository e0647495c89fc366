package unnamed;

/**
 * A point of a shape in the 400-unit shape space, as computePoint gives it.
 */
public final class ComputedPoint {
    /**
     * computePoint gives null instead of a point for some inputs.
     */
    public final Double x;

    public final Double y;

    public ComputedPoint(Double x, Double y) {
        this.x = x;
        this.y = y;
    }
}
