interface LayoutConstants
{
	static int computeSelectorFrameA() { return 129; }
	static int computeSelectorFrameB() { return 180; }
	static int computeSelectorFrameC() { return 173; }
	static int computeSelectorFrameD() { return 132; }
	static int computeSelectorFrameE() { return 200; }

	/**
	 * Interface fields are static and evaluated once, when the interface is first initialised, so
	 * screen sizes must be set before any use.
	 */
	int menuX = GameCanvas.screenHeight - 100 >> 1;
	int dialogX = GameCanvas.screenHeight - 120 >> 1;
	int bottomBarY = GameCanvas.screenHeight - 20;
	int buttonY = GameCanvas.screenHeight - 50;
	int selectorFrameA = computeSelectorFrameA();
	int selectorFrameB = computeSelectorFrameB();
	int selectorFrameC = computeSelectorFrameC();
	int selectorFrameD = computeSelectorFrameD();
	int selectorFrameE = computeSelectorFrameE();
	int iconY = GameCanvas.screenWidth - 10;

	int panelTop = GameCanvas.screenHeight - 100;
	int panelBottom = GameCanvas.screenHeight - 20;

	int labelY = GameCanvas.screenWidth - 10;
	/**
	 * Since labelY is screenWidth - 10, this always yields 5.
	 */
	int labelX = GameCanvas.screenWidth - labelY >> 1;

	int panelHeightOffset = GameCanvas.screenHeight - 45;
	/**
	 * Since panelHeightOffset is screenHeight - 45, this yields 45 >> 1 = 22.
	 */
	int panelX = GameCanvas.screenHeight - panelHeightOffset >> 1;

	int titleX = GameCanvas.screenWidth - iconY >> 1;
	/**
	 * Always 80, whatever the screen height.
	 */
	int panelHeight = panelBottom - panelTop;
	int infoY = GameCanvas.screenWidth - 30;
	int scoreY = (GameCanvas.screenHeight >> 1) - 5;
	int scoreX = GameCanvas.screenWidth - infoY >> 1;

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
	int PANEL_LEFT = labelX;
	int PANEL_RIGHT = labelY;
	/**
	 * The help page box: its top, its width and its height.
	 */
	int labelSpacing = 22;
	int contentLeft = labelY;
	int contentPadding = GameCanvas.screenHeight - 44;
	/**
	 * Widest dialog panel; the text wraps 20 pixels inside it.
	 */
	int LAYOUT_LINE_MAX = infoY;
}
