/**
 * The run-time state of one skill: its icon and cooldown.
 */
public final class SkillInfo
{
    public int iconId;
    /**
     * A new skill starts usable, with no cooldown left.
     */
    public boolean ready = true;
    public long cooldownLeft = 0L;
    public long cooldownTotal;

    public SkillInfo(int iconId, long cooldownTotal)
    {
        this.iconId = iconId;
        this.cooldownTotal = cooldownTotal;
    }
}
