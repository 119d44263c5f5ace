interface LayoutConstants
{
	static int computeRivalIconX() { return 129; }
	static int computeRivalIconY() { return 180; }
	static int computePlayerIconX() { return 173; }
	static int computeGaugeRightX() { return 132; }
	static int computeGaugeCenterY() { return 200; }

	/**
	 * Interface fields are static and evaluated once, when the interface is first initialised, so
	 * screen sizes must be set before any use.
	 */
	int shortListPanelTop = GameCanvas.screenHeight - 100 >> 1;
	int tallListPanelTop = GameCanvas.screenHeight - 120 >> 1;
	int bottomBarY = GameCanvas.screenHeight - 20;
	int buttonY = GameCanvas.screenHeight - 50;
	int rivalIconX = computeRivalIconX();
	int rivalIconY = computeRivalIconY();
	int playerIconX = computePlayerIconX();
	int gaugeRightX = computeGaugeRightX();
	int gaugeCenterY = computeGaugeCenterY();
	int iconY = GameCanvas.screenWidth - 10;

	int panelHeight = GameCanvas.screenHeight - 100;
	int panelBottom = GameCanvas.screenHeight - 20;

	int panelWidth = GameCanvas.screenWidth - 10;
	/**
	 * Since panelWidth is screenWidth - 10, this always yields 5.
	 */
	int panelLeft = GameCanvas.screenWidth - panelWidth >> 1;

	int panelHeightOffset = GameCanvas.screenHeight - 45;
	/**
	 * Since panelHeightOffset is screenHeight - 45, this yields 45 >> 1 = 22.
	 */
	int panelX = GameCanvas.screenHeight - panelHeightOffset >> 1;

	int titleX = GameCanvas.screenWidth - iconY >> 1;
	/**
	 * Always 80, whatever the screen height.
	 */
	int panelTop = panelBottom - panelHeight;
	int dialogWidth = GameCanvas.screenWidth - 30;
	int dialogCenterY = (GameCanvas.screenHeight >> 1) - 5;
	int dialogLeft = GameCanvas.screenWidth - dialogWidth >> 1;

	int hintY = GameCanvas.screenHeight - 5;
	int centerX = GameCanvas.screenWidth >> 1;
	int footerY = GameCanvas.screenHeight - 56;

	/**
	 * The copyright line at the foot of the title screen, drawn bottom-anchored.
	 */
	int titleTextY = GameCanvas.screenHeight - 5;
	/**
	 * The menu and dialog panel: its left edge and its width.
	 */
	int PANEL_LEFT = panelLeft;
	int PANEL_WIDTH = panelWidth;
	/**
	 * The help page box: its top, its width and its height.
	 */
	int helpBoxTop = 22;
	int helpBoxWidth = panelWidth;
	int helpBoxHeight = GameCanvas.screenHeight - 44;
	/**
	 * Widest dialog panel; the text wraps 20 pixels inside it.
	 */
	int DIALOG_WIDTH = dialogWidth;
}
