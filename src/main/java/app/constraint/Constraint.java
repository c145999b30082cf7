/*
 * Holds one view's constraint state. clone makes a field-by-field copy for editing, and applyTo
 * pushes the layout group onto ConstraintLayout params. clone copies every layout field listed,
 * four Motion fields, the whole PropertySet and the listed Transform fields, and gives the copy
 * its own reference-id array. The clone does not get the source's constraintMap; it starts with
 * its own empty map. applyTo must end with validate, after every field has been written.
 */
package app.constraint;

import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;
import androidx.constraintlayout.widget.ConstraintSet.Layout;
import androidx.constraintlayout.widget.ConstraintSet.Motion;
import androidx.constraintlayout.widget.ConstraintSet.Transform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Holds the constraint state of one view in four groups: layout, view, motion and propertySet. The
 * layout group is what applyTo writes onto layout params.
 */
public final class Constraint {
    /**
     * Copied as-is by clone. It is not read anywhere else in the code shown.
     */
    public int version;
    /**
     * Raw map that clone does not copy, so each clone starts with a fresh empty map.
     */
    public HashMap constraintMap = new HashMap();

    public final Layout layout = new Layout();
    public final Transform view = new Transform();
    public final Motion motion = new Motion();
    /**
     * This is the package's own PropertySet with four fields, not the ConstraintSet one.
     */
    public final PropertySet propertySet = new PropertySet();

    @Override
    public final Object clone() {
        // The new Constraint starts with fresh groups, so every field that is not assigned below
        // keeps that group's default.
        Constraint constraint = new Constraint();
        Layout targetLayout = constraint.layout;
        Layout layoutParameters = this.layout;
        // These checks cannot fail, because every group is a final field set when the object is
        // created.
        Objects.requireNonNull(targetLayout);
        // Primitive fields are copied by value. String fields such as dimensionRatio and
        // mConstraintTag share the same immutable String.
        targetLayout.mIsGuideline = layoutParameters.mIsGuideline;
        targetLayout.mWidth = layoutParameters.mWidth;
        targetLayout.mHeight = layoutParameters.mHeight;
        targetLayout.guideBegin = layoutParameters.guideBegin;
        targetLayout.guideEnd = layoutParameters.guideEnd;
        targetLayout.guidePercent = layoutParameters.guidePercent;
        // Anchor targets are copied as ids, exactly as stored.
        targetLayout.leftToLeft = layoutParameters.leftToLeft;
        targetLayout.leftToRight = layoutParameters.leftToRight;
        targetLayout.rightToLeft = layoutParameters.rightToLeft;
        targetLayout.rightToRight = layoutParameters.rightToRight;
        targetLayout.topToTop = layoutParameters.topToTop;
        targetLayout.topToBottom = layoutParameters.topToBottom;
        targetLayout.bottomToTop = layoutParameters.bottomToTop;
        targetLayout.bottomToBottom = layoutParameters.bottomToBottom;
        targetLayout.baselineToBaseline = layoutParameters.baselineToBaseline;
        targetLayout.baselineToTop = layoutParameters.baselineToTop;
        targetLayout.baselineToBottom = layoutParameters.baselineToBottom;
        targetLayout.startToEnd = layoutParameters.startToEnd;
        targetLayout.startToStart = layoutParameters.startToStart;
        targetLayout.endToStart = layoutParameters.endToStart;
        targetLayout.endToEnd = layoutParameters.endToEnd;
        targetLayout.horizontalBias = layoutParameters.horizontalBias;
        targetLayout.verticalBias = layoutParameters.verticalBias;
        targetLayout.dimensionRatio = layoutParameters.dimensionRatio;
        targetLayout.circleConstraint = layoutParameters.circleConstraint;
        targetLayout.circleRadius = layoutParameters.circleRadius;
        targetLayout.circleAngle = layoutParameters.circleAngle;
        targetLayout.editorAbsoluteX = layoutParameters.editorAbsoluteX;
        targetLayout.editorAbsoluteY = layoutParameters.editorAbsoluteY;
        targetLayout.orientation = layoutParameters.orientation;
        // Plain margins are followed by the gone margins, which the layout uses when the target
        // view is GONE.
        targetLayout.leftMargin = layoutParameters.leftMargin;
        targetLayout.rightMargin = layoutParameters.rightMargin;
        targetLayout.topMargin = layoutParameters.topMargin;
        targetLayout.bottomMargin = layoutParameters.bottomMargin;
        targetLayout.endMargin = layoutParameters.endMargin;
        targetLayout.startMargin = layoutParameters.startMargin;
        targetLayout.baselineMargin = layoutParameters.baselineMargin;
        targetLayout.goneLeftMargin = layoutParameters.goneLeftMargin;
        targetLayout.goneTopMargin = layoutParameters.goneTopMargin;
        targetLayout.goneRightMargin = layoutParameters.goneRightMargin;
        targetLayout.goneBottomMargin = layoutParameters.goneBottomMargin;
        targetLayout.goneEndMargin = layoutParameters.goneEndMargin;
        targetLayout.goneStartMargin = layoutParameters.goneStartMargin;
        targetLayout.goneBaselineMargin = layoutParameters.goneBaselineMargin;
        // Chain weights and chain styles are copied for both axes.
        targetLayout.verticalWeight = layoutParameters.verticalWeight;
        targetLayout.horizontalWeight = layoutParameters.horizontalWeight;
        targetLayout.horizontalChainStyle = layoutParameters.horizontalChainStyle;
        targetLayout.verticalChainStyle = layoutParameters.verticalChainStyle;
        // The width and height defaults, max, min and percent are copied here; applyTo maps them
        // onto the matchConstraint fields.
        targetLayout.widthDefault = layoutParameters.widthDefault;
        targetLayout.heightDefault = layoutParameters.heightDefault;
        targetLayout.widthMax = layoutParameters.widthMax;
        targetLayout.heightMax = layoutParameters.heightMax;
        targetLayout.widthMin = layoutParameters.widthMin;
        targetLayout.heightMin = layoutParameters.heightMin;
        targetLayout.widthPercent = layoutParameters.widthPercent;
        targetLayout.heightPercent = layoutParameters.heightPercent;
        // The barrier and helper fields are copied here, although applyTo never writes them onto
        // params.
        targetLayout.mBarrierDirection = layoutParameters.mBarrierDirection;
        targetLayout.mBarrierMargin = layoutParameters.mBarrierMargin;
        targetLayout.mHelperType = layoutParameters.mHelperType;
        targetLayout.mConstraintTag = layoutParameters.mConstraintTag;
        int[] ids = layoutParameters.mReferenceIds;
        // The id array is copied so that changing the clone's ids leaves this set's array
        // untouched. When mReferenceIdString is set, the clone gets no array and carries only the
        // string.
        if (ids != null && layoutParameters.mReferenceIdString == null) {
            targetLayout.mReferenceIds = Arrays.copyOf(ids, ids.length);
        } else {
            targetLayout.mReferenceIds = null;
        }
        // The string is copied even when the array was dropped above, so a clone built from a
        // string reference still has that string.
        targetLayout.mReferenceIdString = layoutParameters.mReferenceIdString;
        targetLayout.constrainedWidth = layoutParameters.constrainedWidth;
        targetLayout.constrainedHeight = layoutParameters.constrainedHeight;
        targetLayout.mBarrierAllowsGoneWidgets = layoutParameters.mBarrierAllowsGoneWidgets;
        // mWrapBehavior is the last layout field copied.
        targetLayout.mWrapBehavior = layoutParameters.mWrapBehavior;
        // Only these four motion fields are copied. Any other Motion field keeps the value
        // the new Constraint gave it, and so does every field not listed in the propertySet
        // and view groups below.
        Motion motion = constraint.motion;
        Motion motion2 = this.motion;
        Objects.requireNonNull(motion);
        Objects.requireNonNull(motion2);
        motion.mAnimateRelativeTo = motion2.mAnimateRelativeTo;
        motion.mTransitionEasing = motion2.mTransitionEasing;
        motion.mPathRotate = motion2.mPathRotate;
        motion.mMotionStagger = motion2.mMotionStagger;
        PropertySet propertySet = constraint.propertySet;
        PropertySet propertySet2 = this.propertySet;
        Objects.requireNonNull(propertySet);
        Objects.requireNonNull(propertySet2);
        // These four are every field the PropertySet class declares, so the propertySet group is
        // copied in full.
        propertySet.viewVisibility = propertySet2.viewVisibility;
        propertySet.alpha = propertySet2.alpha;
        propertySet.progress = propertySet2.progress;
        propertySet.visibilityMode = propertySet2.visibilityMode;
        Transform transform = constraint.view;
        Transform transform2 = this.view;
        Objects.requireNonNull(transform);
        Objects.requireNonNull(transform2);
        // Rotation, scale and pivot values are copied first.
        transform.rotation = transform2.rotation;
        transform.rotationX = transform2.rotationX;
        transform.rotationY = transform2.rotationY;
        transform.scaleX = transform2.scaleX;
        transform.scaleY = transform2.scaleY;
        transform.transformPivotX = transform2.transformPivotX;
        transform.transformPivotY = transform2.transformPivotY;
        // The pivot target is copied along with the pivot coordinates.
        transform.transformPivotTarget = transform2.transformPivotTarget;
        // Translation and elevation values follow, including the applyElevation flag.
        transform.translationX = transform2.translationX;
        transform.translationY = transform2.translationY;
        transform.translationZ = transform2.translationZ;
        transform.applyElevation = transform2.applyElevation;
        transform.elevation = transform2.elevation;
        // The copy keeps the source's version, so the clone compares as the same revision.
        constraint.version = version;
        return constraint;
    }

    /**
     * Writes only the layout group onto props. The view, motion and propertySet groups are
     * not applied. goneLeft, goneRight, baseline and goneBaseline margins, the barrier and helper
     * fields, and the reference ids are not written either.
     */
    public final void applyTo(LayoutParams props) {
        // Constraint targets are view ids written straight into the params; no lookup or check
        // happens here.
        props.leftToLeft = this.layout.leftToLeft;
        props.leftToRight = this.layout.leftToRight;
        props.rightToLeft = this.layout.rightToLeft;
        props.rightToRight = this.layout.rightToRight;
        props.topToTop = this.layout.topToTop;
        props.topToBottom = this.layout.topToBottom;
        props.bottomToTop = this.layout.bottomToTop;
        props.bottomToBottom = this.layout.bottomToBottom;
        props.baselineToBaseline = this.layout.baselineToBaseline;
        props.baselineToTop = this.layout.baselineToTop;
        props.baselineToBottom = this.layout.baselineToBottom;
        props.startToEnd = this.layout.startToEnd;
        props.startToStart = this.layout.startToStart;
        props.endToStart = this.layout.endToStart;
        props.endToEnd = this.layout.endToEnd;
        // The four plain margins are written as direct MarginLayoutParams fields.
        props.leftMargin = this.layout.leftMargin;
        props.rightMargin = this.layout.rightMargin;
        props.topMargin = this.layout.topMargin;
        props.bottomMargin = this.layout.bottomMargin;
        // Gone margins replace the plain margin when the target view is GONE. Only start, end, top
        // and bottom are written.
        props.goneStartMargin = this.layout.goneStartMargin;
        props.goneEndMargin = this.layout.goneEndMargin;
        props.goneTopMargin = this.layout.goneTopMargin;
        props.goneBottomMargin = this.layout.goneBottomMargin;
        // Bias decides where a view constrained on both sides sits between them; for example, 0.5
        // centres it.
        props.horizontalBias = this.layout.horizontalBias;
        props.verticalBias = this.layout.verticalBias;
        // Circular positioning: the target id, the radius and the angle.
        props.circleConstraint = this.layout.circleConstraint;
        props.circleRadius = this.layout.circleRadius;
        props.circleAngle = this.layout.circleAngle;
        // A ratio string such as "16:9" is passed through unchanged.
        props.dimensionRatio = this.layout.dimensionRatio;
        props.editorAbsoluteX = this.layout.editorAbsoluteX;
        props.editorAbsoluteY = this.layout.editorAbsoluteY;
        // Weight and chain style take effect only for views in a chain.
        props.verticalWeight = this.layout.verticalWeight;
        props.horizontalWeight = this.layout.horizontalWeight;
        props.verticalChainStyle = this.layout.verticalChainStyle;
        props.horizontalChainStyle = this.layout.horizontalChainStyle;
        props.constrainedWidth = this.layout.constrainedWidth;
        props.constrainedHeight = this.layout.constrainedHeight;
        // The widthDefault/heightDefault, Max, Min and Percent fields map onto the
        // matchConstraint* names of the params.
        props.matchConstraintDefaultWidth = this.layout.widthDefault;
        props.matchConstraintDefaultHeight = this.layout.heightDefault;
        props.matchConstraintMaxWidth = this.layout.widthMax;
        props.matchConstraintMaxHeight = this.layout.heightMax;
        props.matchConstraintMinWidth = this.layout.widthMin;
        props.matchConstraintMinHeight = this.layout.heightMin;
        props.matchConstraintPercentWidth = this.layout.widthPercent;
        props.matchConstraintPercentHeight = this.layout.heightPercent;
        // Orientation and the three guide values only affect a guideline. The begin, end and
        // percent values are all copied, whichever one is set.
        props.orientation = this.layout.orientation;
        props.guidePercent = this.layout.guidePercent;
        props.guideBegin = this.layout.guideBegin;
        props.guideEnd = this.layout.guideEnd;
        // mWidth and mHeight become the base width and height. A value of 0 is MATCH_CONSTRAINT,
        // and in that case the matchConstraint fields above decide the size.
        props.width = this.layout.mWidth;
        props.height = this.layout.mHeight;
        String string = this.layout.mConstraintTag;
        // A null tag leaves any tag already on props in place instead of clearing it.
        if (string != null) {
            props.constraintTag = string;
        }
        // The wrap behaviour is written even when it is still at its default.
        props.wrapBehaviorInParent = this.layout.mWrapBehavior;
        // Start and end margins go through the setters rather than plain fields, after the left
        // and right margins are set.
        props.setMarginStart(this.layout.startMargin);
        props.setMarginEnd(this.layout.endMargin);
        // Runs last so it sees every value written above. Moving field writes below it would leave
        // them unvalidated.
        props.validate();
    }

}
