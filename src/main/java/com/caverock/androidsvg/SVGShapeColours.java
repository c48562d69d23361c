package com.caverock.androidsvg;

/**
 * The project's own class, placed in androidsvg's package because SVG.Group, SVG.Colour and
 * SVG.getElementById are not public there. It recolours a group of a parsed SVG.
 */
public class SVGShapeColours {

	/**
	 * The group with the given id must exist and have a plain colour fill and stroke, or the
	 * casts throw. The change is made in the given SVG object.
	 */
	public static void setColours(SVG svg, String groupId, int fillColour, int strokeColour) {
		SVG.Group g = (SVG.Group) svg.getElementById(groupId);
		((SVG.Colour) g.style.fill).colour = fillColour;
		// androidsvg keeps a colour's alpha apart, so a transparent fill is not drawn black
		g.style.fillOpacity = (fillColour >>> 24) / 255f;
		g.style.specifiedFlags |= SVG.SPECIFIED_FILL_OPACITY;
		((SVG.Colour) g.style.stroke).colour = strokeColour;
		g.style.strokeOpacity = (strokeColour >>> 24) / 255f;
		g.style.specifiedFlags |= SVG.SPECIFIED_STROKE_OPACITY;
	}
}
