// A network transfer; state 0 is idle.
public final class Transfer {
    public int state;
}
