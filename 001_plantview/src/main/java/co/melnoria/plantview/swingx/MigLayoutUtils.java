/*
 * Builds MigLayout constraint strings. The constants and static methods produce single keywords,
 * some with a number appended. addSeparator adds a row with a coloured label followed by a
 * horizontal separator. LayoutFactory appends keywords to one buffer across chained calls, and
 * build returns the text and empties the buffer.
 */
package co.melnoria.plantview.swingx;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class MigLayoutUtils {
	public static final String SHRINK = "shrink";
	public static final String GROW = "grow";
	public static final String GROWX = "growx";
	public static final String GROWY = "growy";
	public static final String GAP = "gap";
	public static final String GAP_LEFT = "gapleft";
	public static final String GAP_RIGHT = "gapright";
	public static final String WRAP = "wrap";
	public static final String SPAN = "span";
	public static final String SPLIT = "split";
	
	/**
	 * Placed between two constraints in one string, as in "growx , wrap".
	 */
	public static final String AND = " , ";
	
	/**
	 * For example, SPLIT(2) gives "split 2".
	 */
	public static final String SPLIT(int col){
		return new StringBuilder()
		.append(SPLIT).append(" ").append(col).toString();
	}
	
	/**
	 * For example, SPAN(2, 1) gives "span 2 1".
	 */
	public static final String SPAN(int col, int row){
		return new StringBuilder()
		.append(SPAN).append(" ").append(col).append(" ").append(row).toString();
	}
	
	public static final String SPAN(int col){
		return new StringBuilder()
		.append(SPAN).append(" ").append(col).toString();
	}
	
	public static final String WRAP(int px){
		return new StringBuilder()
		.append(WRAP).append(" ").append(px).toString();
	}
	
	public static final String GAP(int px){
		return new StringBuilder()
		.append(GAP).append(" ").append(px).toString();
	}
	
	public static final String GROWX(int px){
		return new StringBuilder()
		.append(GROWX).append(" ").append(px).toString();
	}
	
	public static void addSeparator(JPanel panel, String text) {
		JLabel l = SwingUtils.buildLabel(text, 10);
		l.setForeground(MigLayoutUtils.LABEL_COLOR);
		// "span" makes the label cover the whole row and "split 2" divides that row so the
		// separator sits in the second cell, where growx stretches it across the rest of the row.
		panel.add(l,"gapbottom 1, span, split 2, aligny center");
		panel.add(new JSeparator(), "gapleft rel, growx");
	}
	
	static final Color LABEL_COLOR = new Color(0, 70, 213);
	
	//
	// Inner class for advanced MigLayout support
	//
	
	public static class LayoutFactory {
		
		/**
		 * Shared by every chained call until build clears it.
		 */
		StringBuilder layout = new StringBuilder();
		
		public LayoutFactory split(){
			return split(null);
		}
		
		public LayoutFactory split(String value){
			// A null value drops the argument, so split() gives "split" and split("3") gives
			// "split 3".
			layout.append("split").append( value==null ?"":" "+value );
			return this;
		}
		
		public LayoutFactory span(){
			return span(null);
		}
		
		/**
		 * Each null argument is left out, so span("2", null) gives "span 2".
		 */
		public LayoutFactory span(String first, String second){
			layout.append("span")
			.append( first==null ?"":" "+first )
			.append( second==null ?"":" "+second );
			return this;
		}
		
		public LayoutFactory span(String value){
			layout.append("span").append( value==null ?"":" "+value );
			return this;
		}
		
		public LayoutFactory wrap(){
			return wrap(null);
		}
		
		public LayoutFactory wrap(String value){
			layout.append("wrap").append( value==null ? "":" "+value );
			return this;
		}
		
		public LayoutFactory gap(){
			return gap(null);
		}
		
		public LayoutFactory gap(String value){
			layout.append("gap").append( value==null ? "":" "+value );
			return this;
		}
		
		public LayoutFactory grow(){
			return grow(null);
		}
		
		public LayoutFactory grow(String value){
			layout.append("grow").append( value==null ? "":" "+value );
			return this;
		}
		
		public LayoutFactory growx(){
			return growx(null);
		}
		
		public LayoutFactory growx(String value){
			layout.append("growx").append( value==null ? "":" "+value );
			return this;
		}
		
		public LayoutFactory growy(){
			return growy(null);
		}
		
		public LayoutFactory growy(String value){
			layout.append("growy").append( value==null ? "":" "+value );
			return this;
		}
		
		/**
		 * No separator is added between keywords automatically, so growx().wrap() yields
		 * "growxwrap"; growx().and().wrap() yields "growx , wrap".
		 */
		public LayoutFactory and(){
			layout.append(AND);
			return this;
		}
		
		
		public String build(){
			String s = layout.toString();
			// Resets the buffer so one factory can build several strings; a second build with
			// nothing appended returns "".
			layout = new StringBuilder();
			return s;
		}
		
	}
}
