package library.primus_phone;

public final class R {
    private R() {}
}
