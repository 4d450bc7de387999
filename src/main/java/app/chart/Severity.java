/*
 * Two chart severity levels; declaration order fixes ordinals, so WARNING sorts before NORMAL.
 */
package app.chart;

public enum Severity
{
	WARNING,
	NORMAL
}
