/*
 * Buckets bounding boxes into a fixed grid of 6 by 3 cells, each 20 units wide, starting at (-60,
 * -60), so collision checks compare only boxes that share a cell. insertObject asks getCellIds for
 * up to four cells under a box's extent, copies them into the owner's cellIdsIn and adds the box
 * to each cell. getPotentialColliders reads those stored ids back, so it reflects the last
 * insertion. getCellIds and getPotentialColliders return an internal array and list that the next
 * call overwrites, and clearGrid empties every cell.
 */
package sk.obnevel.vr.game.periscope.scene.util;

import java.util.ArrayList;
import java.util.List;

/**
 * uniformna mriezka, do ktorej buniek sa vkladaju hranicne boxy objektov
 */
public class UniformGrid {
    public static final int columns = 6;
    public static final int rows = 3;
    /**
     * Cells are stored row-major: index = column + row * columns, 18 cells covering x and z from
     * -60 to 60 in steps of 20.
     */
    public List<BoundingBox>mriezka[];
    public static final float dx = 20.0f;
    public static final float dz = 20.0f;
    public static final float lowerLeft[] = { -60.0f, -60.0f };
    /**
     * Reused by each getCellIds call; insertObject copies it into cellIdsIn before the next call
     * can overwrite it.
     */
    private int cellIds[];
    
    public UniformGrid() {
        cellIds = new int[4];
        
        int i;
        mriezka = (List<BoundingBox>[])new List[columns * rows];
        for( i=0; i<(rows*columns); i++)
            mriezka[i] = new ArrayList<BoundingBox>();
        
        found = new ArrayList<BoundingBox>();
    }

    public void insertObject(BoundingBox object) {
        int[] pole = getCellIds(object);

        object.gameObj.cellIdsIn[0] = pole[0];
        object.gameObj.cellIdsIn[1] = pole[1];
        object.gameObj.cellIdsIn[2] = pole[2];
        object.gameObj.cellIdsIn[3] = pole[3];
        int i=0;
        // The list holds at most four ids, and -1 ends it early.
        while (i<=3) {
            int cellIndex = pole[i++];
            if (cellIndex == -1) break;
            mriezka[cellIndex].add(object);
        }
    }

    public void removeObject(BoundingBox objectIn) {
        int i = 0;
        // Cells are recomputed from the box's current corners, so a box moved since insertion may
        // not be removed from its old cells.
        int[] pole = getCellIds(objectIn);
        while (i<=3) {
            int cellIndex = pole[i++];
            if (cellIndex == -1) break;
            mriezka[cellIndex].remove(objectIn);
        }
    }
    
    public void clearGrid() {
        for (List<BoundingBox> karo : mriezka)
            karo.clear();
    }
    
    List<BoundingBox> found;
    public List<BoundingBox> getPotentialColliders(BoundingBox self) {
        int i,j;
        int cellId;
        int count;
        found.clear();
        final int pole[] = self.gameObj.cellIdsIn;

        i=0;
        while (i<=3) {
            cellId = pole[i++];
            if (cellId == -1) break;
            // Nacitaj z daneho policka zoznam potencialne kolujucich objektov
            count = mriezka[cellId].size();
            for (j = 0; j < count; j++) {
                BoundingBox o = mriezka[cellId].get(j);
                // Removes duplicates when a box spans several of the same cells, and skips the
                // querying box itself.
                if (found.contains(o) || self == o)
                    continue;
                found.add(o);
            }
        }
        return found;
    }
    public int[] getCellIds(BoundingBox bound) {
        int cellIndex = -1;
        int i;
        float minX, maxX , minZ , maxZ;
        i=0;
        // Takes the corner with the smallest x, then reads max x from the opposite corner and the
        // z extremes from its two neighbours, relying on A, B, C, D running around the box in
        // order.
        minX = BoundingBox.findMinInVec4(bound.vrcholA[0], bound.vrcholB[0], bound.vrcholC[0], bound.vrcholD[0]);
        if(bound.vrcholA[0] == minX){
            maxX = bound.vrcholC[0];
            minZ = bound.vrcholD[1];
            maxZ = bound.vrcholB[1];
        } else if (bound.vrcholB[0] == minX) {
            maxX = bound.vrcholD[0];
            minZ = bound.vrcholA[1];
            maxZ = bound.vrcholC[1];
        } else if (bound.vrcholC[0] == minX) {
            maxX = bound.vrcholA[0];
            minZ = bound.vrcholB[1];
            maxZ = bound.vrcholD[1];
        } else { 
            maxX = bound.vrcholB[0];
            minZ = bound.vrcholC[1];
            maxZ = bound.vrcholA[1];
        }
        
        // E.g. minX -45 gives floor(15 / 20) = 0 and maxX -35 gives 1.
        final int li = (int)Math.floor((minX - lowerLeft[0]) / dx);
        final int lj = (int)Math.floor((minZ - lowerLeft[1]) / dz);
        final int ri = (int)Math.floor((maxX - lowerLeft[0]) / dx);
        final int rj = (int)Math.floor((maxZ - lowerLeft[1]) / dz);

        //1. podla roznosti indexov i,j vypocitam ci ma jeden alebo viac indexov
        // a ktory cit podla ci rozdiel indexu v x je vecsi ako y vyplnim indexy
        if (li == ri && lj == rj) {
            if (li >= 0 && li <= columns-1 && lj >= 0 && lj <= rows-1) cellIndex = li + lj*columns;
            else cellIndex = -1;
            cellIds[i++] = cellIndex;
            while (i<=3) {
                cellIds[i++] = -1;
            }
        } else if (li == ri) {
            if (li >= 0 && li <=columns-1) {
                if (lj >= 0 && lj <=rows-1) {
                    cellIndex = lj * columns + li;
                    cellIds[i++] = cellIndex;
                }
                if (rj >= 0 && rj <=rows-1) {
                    cellIndex = li + rj * columns;
                    cellIds[i++] = cellIndex;
                }
            }
            while (i<=3) {
                cellIds[i++] = -1;
            }
        } else if (lj == rj) {
            if (lj >= 0 && lj <=rows-1) {
                if (li >= 0 && li <=columns-1) {
                    cellIndex = lj * columns + li;
                    cellIds[i++] = cellIndex;
                }
                if (ri >= 0 && ri <=columns-1) {
                    cellIndex = lj * columns + ri;
                    cellIds[i++] = cellIndex;
                }
            }
            while (i<=3) {
                cellIds[i++] = -1;
            }
        } else {
            //3. hraniciari
            final int leftRow = columns * lj;
            final int rightRow = columns * rj;
            //3.1. najnizsi
            if (li >= 0 && li <= columns-1 && lj >= 0 && lj <= rows-1) cellIds[i++] = li + leftRow;
            //3.2. najpredneji
            if (ri >= 0 && ri <= columns-1 && lj >= 0 && lj <= rows-1) cellIds[i++] = leftRow + ri;
            if (ri >= 0 && ri <= columns-1 && rj >= 0 && rj <= rows-1) cellIds[i++] = ri + rightRow;
            //3.3. najdesnejsi
            if (li >= 0 && li <= columns-1 && rj >= 0 && rj <= rows-1) cellIds[i++] = li + rightRow;
            while (i<=3)
                cellIds[i++] = -1;
        }
        return cellIds;
    }
    
}
