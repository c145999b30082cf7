package ftdi;

public interface StatusListener {
    void onStart();

    void onStop();
}
