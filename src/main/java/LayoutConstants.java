/**
 * Chained layout offsets, each equal to the previous one plus a fixed size. Everything depends on
 * GameCore.tableRows.length at class initialisation: with 2 rows, TABLE_SIZE is 24, HEADER_OFFSET
 * is 49 and TITLE_OFFSET is 53.
 */
interface LayoutConstants {
    int TABLE_SIZE = GameCore.tableRows.length * 12;
    int HEADER_OFFSET = 25 + TABLE_SIZE;
    int TITLE_OFFSET = HEADER_OFFSET + 4;
    int ICON_OFFSET = TITLE_OFFSET + 2;
    int LABEL_OFFSET = ICON_OFFSET + 2;
    int VALUE_OFFSET = LABEL_OFFSET + 2;
    int FOOTER_OFFSET = VALUE_OFFSET + 2;
    int BORDER_OFFSET = FOOTER_OFFSET + 2;
    int PADDING_OFFSET = BORDER_OFFSET + 2;
    int MARGIN_OFFSET = PADDING_OFFSET + 2;
    int SPACING_A = MARGIN_OFFSET + 2;
    int SPACING_B = SPACING_A + 2;
    int SPACING_C = SPACING_B + 2;
    int SPACING_D = SPACING_C + 2;
    int SPACING_E = SPACING_D + 4;
    int SPACING_F = SPACING_E + 4;
    int BUTTON_HEIGHT = SPACING_F + 48;
    int ARROW_SIZE = BUTTON_HEIGHT + 7;
    int SCROLL_HEIGHT = ARROW_SIZE + 36;
    int LIST_HEIGHT = SCROLL_HEIGHT + 384;
    int PANEL_HEIGHT = LIST_HEIGHT + 288;
}
