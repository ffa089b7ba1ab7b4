/*
 * Runs a subclass's beforeProcess and process on a fixed-rate timer, using one private
 * single-thread scheduler per start, with start and stop guarded by the shared running flag. start
 * clamps the interval and may register the controller with ScreenManager. It schedules nothing
 * while the screen is off. stop cancels the task and shuts the executor down, so the next start
 * builds a new one. Subclasses read localInfo, which init sets, and option.
 */
package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.CommonUtil;
import com.tallano.location.toolkit.utils.ExceptionHandler;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BaseController implements Controller {
    private volatile Timer timer = new Timer();
    /**
     * start and stop write this and other threads read it through isRunning, so it is volatile; it
     * stays false when the screen is off, so a later start call can try again.
     */
    volatile boolean running = false;
    protected LocalInfo localInfo;
    protected LocationOption option;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;

    @Override
    public void init(LocalInfo localInfo) {
        this.localInfo = localInfo;
    }

    public abstract void beforeProcess();

    @Override
    public void start(final int updateInterval, int initialDelay, LocationOption locationOption) {
        // An out-of-range interval is pulled to the nearest bound of the option's scan range
        // before registration and scheduling use it.
        int interval = CommonUtil.getValidValue(updateInterval, LocationOption.MIN_SCAN_INTERVAL,
                LocationOption.MAX_SCAN_INTERVAL);
        if(running)
            return;

        //判断Controller要不要加入ScreenManager
        //判断是1次定位并且是LocationContronller的子类
        //或者是要连续锁定定位的类
        if(locationOption != null){
            if((this instanceof LocationController && locationOption.isLocateOnce) || locationOption.isCanLockLocation) {

            }else{
                ScreenManager.getInstance().addController(this, interval, initialDelay);
            }
        }

        if(!ScreenManager.getInstance().isScreenOn()){
            running = false;
            return;
        }

        // A fresh executor for each start keeps ticks from two runs off a shared thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduledTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Every Throwable from a tick is handed to the handler, which logs it, so one
                // failure does not cancel the fixed-rate schedule.
                Thread.currentThread().setUncaughtExceptionHandler(
                        ExceptionHandler.EXCEPTION_HANDLER
                );
                try {
                    // beforeProcess always runs first in the same tick, so a subclass can prepare
                    // state there for process.
                    beforeProcess();
                    process();
                }catch (Throwable e){
                    ExceptionHandler.EXCEPTION_HANDLER.uncaughtException(Thread.currentThread(), e);
                }
            }
        },
                initialDelay,
                interval,
                TimeUnit.MILLISECONDS);

        // Set only after scheduling succeeds; if scheduleAtFixedRate throws, running stays false.
        running = true;
    }

    @Override
    public void stop() {
        if (!running) return;
        if(scheduledTask != null) {
            // cancel(true) interrupts a tick in progress; the executor is then shut down, so its
            // thread ends, and start() makes a new one.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        // Both references are cleared, so the next start cannot touch an executor that has been
        // shut down.
        if (scheduler != null) scheduler.shutdown();
        scheduler = null;

        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
