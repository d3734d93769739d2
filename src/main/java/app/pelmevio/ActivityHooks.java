package app.pelmevio;

/**
 * Told by an activity's pagers which frames and groups they show and which page the user turned
 * to.
 */
public interface ActivityHooks {
    void registerFrame(int frameId);

    void registerGroup(String groupName);

    void notifyPageSelected(int pageId);
}
