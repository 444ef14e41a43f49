package unnamed;

public final class ThreeColumnLayout extends Item {
    /**
     * The side columns are measured first so the center column gets the height that is left; e.g.
     * height 100 with sides 20 and 10 leaves 70.
     */
    public final void layout() {
        Item leftColumn = this.columns[0];
        Item centerColumn = this.columns[1];
        Item rightColumn = this.columns[2];

        int leftWidth, rightWidth;
        leftColumn.setAvailableWidth(this.width);
        leftColumn.layout();
        leftWidth = leftColumn.getItemWidth();
        leftColumn.place(this.startX, this.startY);

        rightColumn.setAvailableWidth(this.width);
        rightColumn.layout();
        rightWidth = rightColumn.getItemWidth();
        // The right column is placed at height minus its width, so its size is used along the
        // vertical axis.
        rightColumn.place(this.startX, this.height - rightWidth);

        centerColumn.setBounds(this.startX, this.startY + leftWidth, this.width, this.height - leftWidth - rightWidth);
        centerColumn.layout();
    }
}
