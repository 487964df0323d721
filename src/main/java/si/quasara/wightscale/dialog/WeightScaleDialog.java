/*
 * Builds a dialog that shows one weighing's data as large label pairs in a two-column grid on a
 * white panel, with a close button below that disposes the dialog. The button is created with the
 * auto-close seconds, three when none are given, and its countdown is started during construction.
 * The rows shown depend on whether a tare weight is present in the data.
 */
package si.quasara.wightscale.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public class WeightScaleDialog extends MyDialog {

	private static final int DEFAULT_AUTO_CLOSE_SECONDS = 3;
	
	private Integer autoCloseSeconds;

	public WeightScaleDialog(JComponent parent, WeightScaleDialogData data, Integer autoCloseSeconds) {
		super(parent, "Podatki s tehtnice");
		this.autoCloseSeconds = autoCloseSeconds;
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.setOpaque(true);
	    contentPane.setBackground(Color.WHITE);
	    contentPane.putClientProperty("MustRemainOpaque", Boolean.TRUE);
	    contentPane.add(createDataPanel(data), BorderLayout.CENTER);
	    contentPane.add(createCloseButton(), BorderLayout.SOUTH);
	    
	    setContentPane(contentPane);
	}

	private MyAutoClickedButton createCloseButton() {
		MyAutoClickedButton closeButton = new MyAutoClickedButton("Zapri", getAutoCloseSeconds());
		closeButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			} });

		// The countdown begins while the dialog is still being built, before it is shown.
		closeButton.startCountdown();
		return closeButton;
	}

	private int getAutoCloseSeconds() {
		return autoCloseSeconds == null ? DEFAULT_AUTO_CLOSE_SECONDS : autoCloseSeconds;
	}

	private JPanel createDataPanel(WeightScaleDialogData data) {
		JPanel result = new JPanel(new SpringLayout());
		result.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		result.add(getDescriptionLabel("Prodajni artikel:"));
		result.add(getValueLabel(data.getProductName()));
		
		result.add(getDescriptionLabel("Cena:"));
		result.add(getValueLabel(data.getPricePerUnit()));
		
		if (data.isPackagingWeightEntered()) {
			result.add(getDescriptionLabel("Bruto masa:"));
			result.add(getValueLabel(data.getTotalWeight()));
			
			result.add(getDescriptionLabel("P.Tara:"));
			result.add(getValueLabel(data.getPackagingWeight()));
		}
		
		// The weight caption changes when a tare is present, but the value always comes from
		// getWeight.
		result.add(getDescriptionLabel(data.isPackagingWeightSet() ? "Neto masa:" : "Masa:"));
		result.add(getValueLabel(data.getWeight()));
		
		result.add(getDescriptionLabel("Znesek za plačilo:"));
		result.add(getValueLabel(data.getTotalValue()));

		
		// The row count must match the label pairs added above: six with the gross and tare rows,
		// four without them.
		MySpringUtils.makeCompactGrid(result, 
				data.isPackagingWeightEntered() ? 6 : 4, 2,
				0, 0,
				10, 10);
		
		return result;
	}

	/**
	 * Descriptions are scaled to three times and values to four times the base font size.
	 */
	private MyLabel getDescriptionLabel(String text) {
		MyLabel label = new MyLabel(text);
		label.setFontSizeFactor(3f);
		return label;
	}

	private MyLabel getValueLabel(String text) {
		MyLabel label = new MyLabel(text);
		label.setFontSizeFactor(4f);
		return label;
	}
}
