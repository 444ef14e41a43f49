package unnamed;

public final class ThreeColumnLayout extends Item {
    /**
     * The side columns are measured first so the center column gets the height that is left; e.g.
     * height 100 with sides 20 and 10 leaves 70.
     */
    public final void invalidate() {
        Item leftColumn = this.children[0];
        Item centerColumn = this.children[1];
        Item rightColumn = this.children[2];

        int leftHeight, rightHeight;
        leftColumn.setWidth(this.width);
        leftColumn.invalidate();
        leftHeight = leftColumn.getHeight();
        leftColumn.setLocation(this.positionX, this.positionY);

        rightColumn.setWidth(this.width);
        rightColumn.invalidate();
        rightHeight = rightColumn.getHeight();
        // The right column is placed at height minus its own height, so its size is used along the
        // vertical axis.
        rightColumn.setLocation(this.positionX, this.positionY + this.height - rightHeight);

        centerColumn.setBounds(this.positionX, this.positionY + leftHeight, this.width, this.height - leftHeight - rightHeight);
        centerColumn.invalidate();
    }
}
