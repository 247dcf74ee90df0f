/*
 * Holds process-wide search state in one eagerly created object shared by several activities. It
 * stores the current slideshow, grid and web-view activities, a flag for each result source,
 * filter strings, the keyword and page, and result lists per source plus combined, web and local
 * lists. Each member is a plain getter or setter with no synchronization, so a value written on
 * one thread has no visibility guarantee on another. Lists are kept by reference, so every caller
 * sees and can change the same list objects.
 */
package in.searchapp.Searchbypictures;

import in.solrato.common.CommonActivitySlideShow;

import java.util.List;

public class MyMessage {

	/**
	 * Combined result list, written by setMessages and read by getMessages.
	 */
	private List<Message> _messages;
	private List<Message> _webMessages;
	private List<Message> _localMessages;
	/**
	 * Holds a live activity until it is cleared; ActivitySlideShow sets it in onCreate and clears
	 * it in onDestroy only when it still points to itself.
	 */
	private CommonActivitySlideShow _actSlideShow;
	private ActivityGridView _actGridView;
	private ActivityWebView _actWebView;
	/**
	 * All source flags start false, so no source counts as included until its setter runs.
	 */
	private boolean includeGOOGLE;
	private boolean includeFLICKR;
	private boolean includePICASA;
	private boolean includeIMGUR;
	private boolean includeTWITPIC;
	private boolean includePHOTOZOU;
	private boolean includeHATENA_KEYWORD;
	private boolean includeHATENA_TAG;
	private boolean includeINSTAGRAM;
	/**
	 * Filter strings and the keyword stay null until set.
	 */
	private String _safesearch;
	private String _imgtype;
	private String _imgsz;
	private String _imgc;
	private String _keyword;
	/**
	 * Starts at 1; setPage stores any long, including zero or negatives, without checks.
	 */
	private long _page = 1;
	/**
	 * Each per-source list is null until its setter runs.
	 */
	private List<Message> msgGOOGLE;
	private List<Message> msgFLICKR;
	private List<Message> msgPICASA;
	private List<Message> msgIMGUR;
	private List<Message> msgTWITPIC;
	private List<Message> msgPHOTOZOU;
	private List<Message> msgHATENA_KEYWORD;
	private List<Message> msgHATENA_TAG;
	private List<Message> msgINSTAGRAM;


	/**
	 * Built when the class loads, and the private constructor allows no other instance, so
	 * getInstance always returns this object.
	 */
	private static MyMessage instance = new MyMessage();
	
	private MyMessage(){
		
	}
	
	public static MyMessage getInstance(){
		return instance;
	}
	
	public CommonActivitySlideShow getActSlideShow() {
		return _actSlideShow;
	}

	/**
	 * Passing null clears the slideshow registration.
	 */
	public void setActSlideshow(CommonActivitySlideShow _actSlideShow) {
		this._actSlideShow = _actSlideShow;
	}

	public ActivityGridView getActGridView() {
		return _actGridView;
	}

	public void setActGridView(ActivityGridView _actGridView) {
		this._actGridView = _actGridView;
	}

	public ActivityWebView getActWebView() {
		return _actWebView;
	}

	public void setActWebView(ActivityWebView _actWebView) {
		this._actWebView = _actWebView;
	}

	public boolean isIncludeGOOGLE() {
		return includeGOOGLE;
	}

	public void setIncludeGOOGLE(boolean includeGOOGLE) {
		this.includeGOOGLE = includeGOOGLE;
	}

	public boolean isIncludeFLICKR() {
		return includeFLICKR;
	}

	public void setIncludeFLICKR(boolean includeFLICKR) {
		this.includeFLICKR = includeFLICKR;
	}

	public boolean isIncludePICASA() {
		return includePICASA;
	}

	public void setIncludePICASA(boolean includePICASA) {
		this.includePICASA = includePICASA;
	}

	public boolean isIncludeIMGUR() {
		return includeIMGUR;
	}

	public void setIncludeIMGUR(boolean includeIMGUR) {
		this.includeIMGUR = includeIMGUR;
	}

	public boolean isIncludeTWITPIC() {
		return includeTWITPIC;
	}

	public void setIncludeTWITPIC(boolean includeTWITPIC) {
		this.includeTWITPIC = includeTWITPIC;
	}

	public boolean isIncludePHOTOZOU() {
		return includePHOTOZOU;
	}

	public void setIncludePHOTOZOU(boolean includePHOTOZOU) {
		this.includePHOTOZOU = includePHOTOZOU;
	}

	public boolean isIncludeHATENA_KEYWORD() {
		return includeHATENA_KEYWORD;
	}

	public void setIncludeHATENA_KEYWORD(boolean includeHATENA_KEYWORD) {
		this.includeHATENA_KEYWORD = includeHATENA_KEYWORD;
	}

	public boolean isIncludeHATENA_TAG() {
		return includeHATENA_TAG;
	}

	public void setIncludeHATENA_TAG(boolean includeHATENA_TAG) {
		this.includeHATENA_TAG = includeHATENA_TAG;
	}

	public boolean isIncludeINSTAGRAM() {
		return includeINSTAGRAM;
	}

	public void setIncludeINSTAGRAM(boolean includeINSTAGRAM) {
		this.includeINSTAGRAM = includeINSTAGRAM;
	}

	public void setSafeSearch(String safesearch){
		this._safesearch = safesearch;
	}
	public String getSafeSearch(){
		return this._safesearch;
	}
	public void setGoogleImgsz(String imgsz){
		_imgsz = imgsz;
	}
	public String getGoogleImgsz(){
		return _imgsz;
	}
	public void setGoogleImgc(String imgc){
		_imgc = imgc;
	}
	public String getGoogleImgc(){
		return _imgc;
	}
	public void setGoogleImgtype(String imgtype){
		_imgtype = imgtype;
	}
	public String getGoogleImgtype(){
		return _imgtype;
	}
	public void setKeyword(String keyword){
		_keyword = keyword.replaceAll("\u3000", " ");
	}
	public String getKeyword(){
		return _keyword;
	}
	public void setPage(long page){
		_page = page;
	}
	public long getPage(){
		return _page;
	}
	public List<Message> getMsgGOOGLE() {
		return msgGOOGLE;
	}
	public void setMsgGOOGLE(List<Message> msgGOOGLE) {
		this.msgGOOGLE = msgGOOGLE;
	}
	public List<Message> getMsgFLICKR() {
		return msgFLICKR;
	}
	public void setMsgFLICKR(List<Message> msgFLICKR) {
		this.msgFLICKR = msgFLICKR;
	}
	public List<Message> getMsgPICASA() {
		return msgPICASA;
	}
	public void setMsgPICASA(List<Message> msgPICASA) {
		this.msgPICASA = msgPICASA;
	}
	public List<Message> getMsgIMGUR() {
		return msgIMGUR;
	}
	public void setMsgIMGUR(List<Message> msgIMGUR) {
		this.msgIMGUR = msgIMGUR;
	}
	public List<Message> getMsgTWITPIC() {
		return msgTWITPIC;
	}
	public void setMsgTWITPIC(List<Message> msgTWITPIC) {
		this.msgTWITPIC = msgTWITPIC;
	}
	public List<Message> getMsgPHOTOZOU() {
		return msgPHOTOZOU;
	}
	public void setMsgPHOTOZOU(List<Message> msgPHOTOZOU) {
		this.msgPHOTOZOU = msgPHOTOZOU;
	}
	public List<Message> getMsgHATENA_KEYWORD() {
		return msgHATENA_KEYWORD;
	}
	public void setMsgHATENA_KEYWORD(List<Message> msgHATENA_KEYWORD) {
		this.msgHATENA_KEYWORD = msgHATENA_KEYWORD;
	}
	public List<Message> getMsgHATENA_TAG() {
		return msgHATENA_TAG;
	}
	public void setMsgHATENA_TAG(List<Message> msgHATENA_TAG) {
		this.msgHATENA_TAG = msgHATENA_TAG;
	}
	public List<Message> getMsgINSTAGRAM() {
		return msgINSTAGRAM;
	}
	public void setMsgINSTAGRAM(List<Message> msgINSTAGRAM) {
		this.msgINSTAGRAM = msgINSTAGRAM;
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show through getMessages.
	 */
	public void setMessages(List<Message> messages) {
		_messages = messages;
	}
	public List<Message> getWebMessages() {
		return _webMessages;
	}
	public void setWebMessages(List<Message> _webMessages) {
		this._webMessages = _webMessages;
	}
	public List<Message> getLocalMessages() {
		return _localMessages;
	}
	public void setLocalMessages(List<Message> _localMessages) {
		this._localMessages = _localMessages;
	}
	public List<Message> getMessages() {
		return _messages;
	}
}
