package PriveVik;

/**
 * One cell of the board: an entry per layer, I_CELL_LAYER of them.
 */
public class clsCellProperties
{
    public int[] iAryActionCode;
    public int[] iAryActorImgID;
}
