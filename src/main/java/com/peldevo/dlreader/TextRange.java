package com.peldevo.dlreader;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMRangeInfo;

import java.util.ArrayList;

/**
 * A range of text between two bookmark location strings, with an optional color. Both locations
 * are required to be non-empty. The color takes no part in equality.
 */
public class TextRange {

    public static enum SetComparison {
        Disjoint, Equivalent, Superset, Subset, Intersection, Adjoined
    }

    private static final String TAG = "DL Reader [TextRange] ";
    private static final int TEXT_BOX_CLUMPING_MARGIN = 0;

    private String startLocation;
    private Color color;
    private String endLocation;

    public TextRange(String start, String end, Color c) throws IllegalArgumentException {
        setStartLocation(start);
        setEndLocation(end);
        setColor(c);
    }

    public TextRange(String start, String end) throws IllegalArgumentException {
        this(start, end, null);
    }

    @Override
    public boolean equals(Object input) {

        boolean result = true;

        // An empty branch: the same instance keeps result true.
        if (input == this) {
        } else if (input == null || input.getClass() != this.getClass()) {

            result = false;

        } else if (this.getStartLocation() == null || this.getEndLocation() == null) {

            result = false;

        } else {

            TextRange selectedText = (TextRange) input;
            // Equality is exact string equality of both locations, not the document-order
            // comparison used by compareSets.
            int leftResult = this.getStartLocation().compareTo(selectedText.getStartLocation());
            int rightResult = this.getEndLocation().compareTo(selectedText.getEndLocation());

            if (leftResult != 0 || rightResult != 0) {

                result = false;
                RMLog.d(TAG, "text ranges not equal");

            } else {

                RMLog.d(TAG, "text ranges equal");

            }

        }

        return result;

    }

    @Override
    public int hashCode() {

        RMLog.d(TAG, "HashCode");
        // Hashes the same two fields equals compares, so equal ranges always hash alike.
        int prime = 31;
        int result = 1;
        result = prime * result + ((this.getStartLocation() == null) ? 0 : this.getStartLocation().hashCode());
        result = prime * result + ((this.getEndLocation() == null) ? 0 : this.getEndLocation().hashCode());

        return result;

    }

    /**
     * Returns the start location
     * 
     * @return A {@link String} representing the location
     */
    public String getStartLocation() {
        return startLocation;
    }

    /**
     * Called only from the constructor, so startLocation is never null or empty once an instance
     * exists.
     */
    private void setStartLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            throw new IllegalArgumentException("startLocation was null or empty");
        }
        this.startLocation = location;
    }

    /**
     * Returns the end location
     * 
     * @return A {@link String} representing the location
     */
    public String getEndLocation() {
        return endLocation;
    }

    /**
     * Same rule as the start location: after construction endLocation is always non-empty.
     */
    private void setEndLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            throw new IllegalArgumentException("endLocation was null or empty");
        }
        this.endLocation = location;
    }

    /**
     * Returns the color
     * 
     * @return A {@link Color} representing the color
     */
    public Color getColor() {
        return color;
    }

    /**
     * Set color
     * 
     * @param color A {@link Color}, may be null
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Returns a list of text boxes for the specified text range, combining
     * adjacent boxes where they line up
     * 
     * @param book A non-null {@link RMBook}
     * @param checkForClumping passed through to {@link RMRangeInfo#getBox}
     * @return A non null {@link ArrayList} of {@link RectF}
     */
    public ArrayList<RectF> getTextBoxes(RMBook book, boolean checkForClumping) throws IllegalArgumentException {
        ArrayList<RectF> coordinateList = new ArrayList<RectF>();
        RMRangeInfo rangeInfo = null;
        RMLocation startRMLocation = null;
        RMLocation endRMLocation = null;
        try {
            startRMLocation = book.getLocationFromBookmark(startLocation);
            endRMLocation = book.getLocationFromBookmark(endLocation);
            rangeInfo = book.getRangeInfo(startRMLocation, endRMLocation);
            // Merges into the last kept box only, so a run of touching boxes in sequence collapses
            // into one. Non-adjacent boxes elsewhere in the list are never merged.
            for (int i = 0; i < rangeInfo.getBoxCount(); i++) {
                RectF newBox = rangeInfo.getBox(i, checkForClumping);
                boolean isClumped = false;
                // If the box overlaps with the previous box, and either the
                // top,
                // bottom, left, or right attributes are the same then combine
                // boxes
                if (!coordinateList.isEmpty()) {
                    boolean hasCombined = false;

                    RectF lastBox = coordinateList.get(coordinateList.size() - 1);
                    RectF testBox = new RectF(newBox);
                    testBox.union(lastBox);
                    // An unchanged union width means lastBox lies within newBox's horizontal span,
                    // so only the vertical gap decides the merge.
                    if (testBox.width() == newBox.width()) {
                        if (lastBox.top < newBox.top) {
                            // With a margin of 0, boxes merge only when they touch or overlap. For
                            // example, (0,0,100,20) followed by (0,20,100,40) has a gap of 0 and
                            // becomes (0,0,100,40).
                            if (newBox.top - lastBox.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
                                hasCombined = true;
                            } else {
                                hasCombined = false;
                            }
                        } else if (newBox.top < lastBox.top) {
                            if (lastBox.top - newBox.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
                                hasCombined = true;
                            } else {
                                hasCombined = false;
                            }
                        } else {
                            hasCombined = true;
                        }
                    } else if (testBox.height() == newBox.height()) {
                        if (lastBox.left < newBox.left) {
                            if (newBox.left - lastBox.right <= TEXT_BOX_CLUMPING_MARGIN) {
                                hasCombined = true;
                            } else {
                                hasCombined = false;
                            }
                        } else if (newBox.left < lastBox.left) {
                            if (lastBox.left - newBox.right <= TEXT_BOX_CLUMPING_MARGIN) {
                                hasCombined = true;
                            } else {
                                hasCombined = false;
                            }
                        } else {
                            hasCombined = true;
                        }
                    }

                    if (hasCombined) {
                        // Grows the stored box in place, so the next box is tested against the
                        // merged one.
                        lastBox.set(testBox);
                        isClumped = true;
                    }

                }
                if (!isClumped) {
                    coordinateList.add(newBox);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception thrown constructing RMLocation!", e);
            throw new IllegalArgumentException("Error getting text boxes for specified RMBook");
        } finally {
            // The native objects are released on both success and failure, in reverse order of
            // creation.
            if (endRMLocation != null) {
                endRMLocation.release();
            }
            if (startRMLocation != null) {
                startRMLocation.release();
            }
            if (rangeInfo != null) {
                rangeInfo.release();
            }
        }
        return coordinateList;
    }

    /**
     * Compare two TextRanges
     * 
     * @param adapter A non-null {@link RMBookAdapter}
     * @param set1 A non-null, non empty {@link TextRange}
     * @param set2 A non-null, non empty {@link TextRange}
     * @return A {@link TextRange.SetComparison}
     */
    public static SetComparison compareSets(RMBookAdapter adapter, TextRange set1, TextRange set2) {
        SetComparison result = SetComparison.Disjoint;
        final String set1Start = set1.getStartLocation();
        final String set2Start = set2.getStartLocation();
        final String set1End = set1.getEndLocation();
        final String set2End = set2.getEndLocation();

        int startResult = adapter.compareLocations(set1Start, set2Start);
        int endResult = adapter.compareLocations(set1End, set2End);

        if (startResult == 0) {
            //startResult == 0 implies that the start of set 1 is equal to the start of set 2 so all we need to 
            //compare on is the end
            if (endResult == 0) {
                result = SetComparison.Equivalent;
            } else if (endResult < 0) {
                result = SetComparison.Subset;
            } else if (endResult > 0) {
                result = SetComparison.Superset;
            }
        } else if (startResult < 0) {
            //startResult < 0 implies that the start of set 1 comes before the start of set2
            if (endResult >= 0) {
                //endResult >= 0 implies that the end of set 1 must come after or be equal to the end of set 2
                //As such, set 1 is a superset of set 2
                result = SetComparison.Superset;
            } else if (endResult < 0) {
                //endResult < 0 implies that the end of set 1 comes before the end of set 2
                int endComparison = adapter.compareLocations(set1End, set2Start);
                if (endComparison > 0) {
                    //Compare the end of set 1 to the start of range 2. If end comes after start then we have an intersection
                    result = SetComparison.Intersection;
                } else if (endComparison < 0) {
                    //endComparison < 0 implies that the end of set 1 comes before the start of set 2.
                    //This means they are disjoint and have space in between
                    result = SetComparison.Disjoint;
                } else if (endComparison == 0) {
                    //endComparison == 0 implies that the end of set 1 is the start of set 2. 
                    //This means they are disjoint but adjoined like "The cat is next to the dog."
                    result = SetComparison.Adjoined;
                }
            }
        } else if (startResult > 0) {
            //startResult > 0 implies that the start of set 1 comes after the start of set 2
            if (endResult <= 0) {
                //endResult <= 0 implies that the end of set 1 must come before or be equal to the end of set 2
                //As such, set 1 is a subset of set 2
                result = SetComparison.Subset;
            } else if (endResult > 0) {
                //endResult > 0 means that the end of set 1 comes after the end of set 2
                int endComparison = adapter.compareLocations(set1Start, set2End);
                if (endComparison < 0) {
                    //Compare the start of set 1 to the end of set 2. If start comes before the end then we have an intersection
                    result = SetComparison.Intersection;
                } else if (endComparison == 0) {
                    //endComparison == 0 implies that the start of set 1 is the end of set 2. 
                    //This means they are disjoint but adjoined like "The cat is next to the dog."
                    result = SetComparison.Adjoined;
                } else if (endComparison > 0) {
                    //endComparison > 0 implies that the start of set 1 comes after the end of set 2.
                    //This means they are disjoint and have space in between...the space is essentially a third set. As in
                    //"The cat went to the store" the word "to" here represents the space in between.
                    result = SetComparison.Disjoint;
                }

            }
        }

        return result;
    }

    /**
     * Adjoined ranges share only a boundary point and so count as not intersecting. Every overlap,
     * including containment and equality, counts as intersecting.
     */
    public static boolean intersects(RMBookAdapter adapter, TextRange set1, TextRange set2) {
        boolean intersects = false;
        SetComparison result = compareSets(adapter, set1, set2);
        switch (result) {
            case Disjoint:
                intersects = false;
                break;
            case Adjoined:
                intersects = false;
                break;
            case Equivalent:
                intersects = true;
                break;
            case Superset:
                intersects = true;
                break;
            case Subset:
                intersects = true;
                break;
            case Intersection:
                intersects = true;
                break;
            default:
                // Reached only if SetComparison gains a value. The assert fires only when
                // assertions are enabled, and otherwise the method returns false.
                Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + result);
                assert (false);
                break;
        }
        return intersects;
    }
    
    /**
     * Takes the earlier start and the later end. For disjoint inputs the result also spans the
     * text between them. On ties set2's location is used. The result has no color.
     */
    public static TextRange union(RMBookAdapter adapter, TextRange set1, TextRange set2) {
        
        final String firstStart = set1.getStartLocation();
        final String secondStart = set2.getStartLocation();
        final String startResult;
        if (adapter.compareLocations(firstStart, secondStart) < 0) {
            startResult = firstStart;
        } else {
            startResult = secondStart;
        }
        
        final String firstEnd = set1.getEndLocation();
        final String secondEnd = set2.getEndLocation();
        final String endResult;
        if (adapter.compareLocations(firstEnd, secondEnd) > 0) {
            endResult = firstEnd;
        } else {
            endResult = secondEnd;
        }
        
        return new TextRange(startResult, endResult);
    }

}
